#!/usr/bin/env bash
# Builds the plugin zip, installs it into an OpenSearch distribution taken from the local Maven
# repository, and starts or stops the nodes of a local test cluster.
#
#   scripts/node.sh start [N]   start node N (1 or 2, default 1); node 1 must run before node 2
#   scripts/node.sh stop [N]    stop node N, or every node this script started
#
# Node 1: HTTP 9200, transport 9300, websocket 9201. Node 2: HTTP 9210, transport 9310,
# websocket 9211. Each start begins with an empty data path. When run as root, the nodes run as
# the ordinary user "bpcnode", which the script creates.
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
OS_VERSION=2.4.1
RUN_USER=bpcnode
BASE=${BPC_NODE_BASE:-$ROOT/build/node}

if [ "$(id -u)" = 0 ]; then
  id "$RUN_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$RUN_USER"
  # The node's user must be able to reach its files; a checkout below /root is not readable to it.
  runuser -u "$RUN_USER" -- test -x "$ROOT" 2>/dev/null || BASE=${BPC_NODE_BASE:-/tmp/bpc-node}
fi
HOME_DIR=$BASE/opensearch-$OS_VERSION
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

as_node_user() {
  if [ "$(id -u)" = 0 ]; then runuser -u "$RUN_USER" -- "$@"; else "$@"; fi
}

ports() { # node number -> "http transport websocket"
  case "$1" in
    1) echo "9200 9300 9201" ;;
    2) echo "9210 9310 9211" ;;
    *) echo "unknown node '$1', use 1 or 2" >&2; exit 2 ;;
  esac
}

install() {
  local zip
  zip=$(ls "$ROOT"/target/os-bpc-plugin-*.zip 2>/dev/null | head -n 1 || true)
  if [ -z "$zip" ]; then
    (cd "$ROOT" && mvn -B -q -DskipTests package)
    zip=$(ls "$ROOT"/target/os-bpc-plugin-*.zip | head -n 1)
  fi
  mkdir -p "$BASE"
  if [ ! -x "$HOME_DIR/bin/opensearch" ]; then
    local dist=org.opensearch.distribution.integ-test-zip:opensearch:$OS_VERSION:zip
    (cd "$ROOT" && mvn -B -q dependency:copy -Dartifact="$dist" -DoutputDirectory="$BASE")
    unzip -q -o "$BASE/opensearch-$OS_VERSION.zip" -d "$BASE"
  fi
  if [ ! -d "$HOME_DIR/plugins/os-bpc-plugin" ] || [ "$zip" -nt "$HOME_DIR/plugins/os-bpc-plugin" ]; then
    [ -d "$HOME_DIR/plugins/os-bpc-plugin" ] && "$HOME_DIR/bin/opensearch-plugin" remove --silent os-bpc-plugin
    "$HOME_DIR/bin/opensearch-plugin" install --batch --silent "file://$zip"
  fi
  [ "$(id -u)" = 0 ] && chown -R "$RUN_USER" "$BASE"
  return 0
}

running() { [ -f "$BASE/node-$1.pid" ] && kill -0 "$(cat "$BASE/node-$1.pid")" 2>/dev/null; }

start() {
  local n=$1 http transport ws
  read -r http transport ws <<<"$(ports "$n")"
  if running "$n"; then echo "node-$n is already running"; return 0; fi
  install
  rm -rf "$BASE/data-$n" "$BASE/logs-$n"
  mkdir -p "$BASE/data-$n" "$BASE/logs-$n"
  [ "$(id -u)" = 0 ] && chown "$RUN_USER" "$BASE/data-$n" "$BASE/logs-$n"
  as_node_user env JAVA_HOME="$JAVA_HOME" OPENSEARCH_JAVA_OPTS="${OPENSEARCH_JAVA_OPTS:--Xms512m -Xmx512m}" \
    "$HOME_DIR/bin/opensearch" -d -p "$BASE/node-$n.pid" \
    -Ecluster.name=bpc-test -Enode.name="node-$n" -Enetwork.host=127.0.0.1 \
    -Ehttp.port="$http" -Etransport.port="$transport" -Eos-bpc-plugin.websocket.port="$ws" \
    -Epath.data="$BASE/data-$n" -Epath.logs="$BASE/logs-$n" \
    -Ediscovery.seed_hosts=127.0.0.1:9300,127.0.0.1:9310 -Ecluster.initial_master_nodes=node-1 \
    -Ecluster.routing.allocation.disk.threshold_enabled=false >"$BASE/node-$n.out" 2>&1 </dev/null \
    || { tail -n 20 "$BASE/node-$n.out" >&2; echo "node-$n failed to start, see $BASE/logs-$n" >&2; exit 1; }
  for _ in $(seq 1 120); do
    if curl -fs "http://127.0.0.1:$http/_cluster/health" >/dev/null; then
      echo "node-$n is up: http://127.0.0.1:$http, ws://localhost:$ws/ws/_bpc"
      return 0
    fi
    sleep 1
  done
  tail -n 20 "$BASE/node-$n.out" >&2
  echo "node-$n did not come up, see $BASE/logs-$n" >&2
  exit 1
}

stop() {
  local n=$1 pid
  [ -f "$BASE/node-$n.pid" ] || return 0
  pid=$(cat "$BASE/node-$n.pid")
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  kill -9 "$pid" 2>/dev/null || true
  rm -f "$BASE/node-$n.pid"
  echo "node-$n stopped"
}

case "${1:-}" in
  start) start "${2:-1}" ;;
  stop) if [ -n "${2:-}" ]; then stop "$2"; else stop 2; stop 1; fi ;;
  *) sed -n '2,10p' "$0"; exit 2 ;;
esac
