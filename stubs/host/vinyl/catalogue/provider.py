# Stand-in for the catalogue helper: with --serve it reads one JSON request line from stdin and
# writes one JSON line computed from the request and the environment the worker set, then exits.
import json
import os
import sys


def main():
    if "--serve" not in sys.argv[1:]:
        print("usage: provider.py --serve", file=sys.stderr)
        return 2
    request = json.loads(sys.stdin.readline())
    reply = {
        "ok": True,
        "operation": request.get("operation", ""),
        "fields": sorted(request),
        "pollOnly": os.environ.get("COLOSSEUM_VINYL_ART_POLL_ONLY") == "1",
        "archive": os.environ.get("COLOSSEUM_VINYL_RESOLVER_ARCHIVE", ""),
        "cacheDir": os.environ.get("COLOSSEUM_VINYL_DISCOVER_CACHE_DIR", ""),
        "ipv4": os.environ.get("COLOSSEUM_VINYL_IPV4") == "1",
    }
    sys.stdout.write(json.dumps(reply, sort_keys=True) + "\n")
    return 0


if __name__ == "__main__":
    sys.exit(main())
