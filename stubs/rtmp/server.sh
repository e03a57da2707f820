#!/usr/bin/env bash
# Stand-in for the live-streaming server: starts Debian's nginx + libnginx-mod-rtmp with nginx.conf beside this
# script (RTMP on 127.0.0.1:19350, recordings in /tmp/renridex-rtmp/rec) unless it already listens.
set -eu
D=/tmp/renridex-rtmp
if (exec 3<>/dev/tcp/127.0.0.1/19350) 2>/dev/null; then
    exit 0
fi
mkdir -p "$D/rec" "$D/tmp"
chmod 777 "$D/rec"
nginx -p "$D" -c "$(cd "$(dirname "$0")" && pwd)/nginx.conf"
