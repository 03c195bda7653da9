#!/bin/sh
# Example kill switch for FailoverDaemon. A real one powers the failed node off (IPMI, PDU);
# this one only logs that it was called and for which node.
echo "$(date '+%Y-%m-%d %H:%M:%S') kill switch: $1" >> "${BRAVEDOR_KILLSWITCH_LOG:-/tmp/bravedor-killswitch.log}"
