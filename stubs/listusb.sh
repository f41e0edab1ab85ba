#!/bin/sh
# Stand-in for the USB drive lister: names each folder under /Volumes, the mount root
# QuickGrid uses outside Windows, one a line.
for drive in /Volumes/*/; do
	[ -d "$drive" ] && basename "$drive"
done
exit 0
