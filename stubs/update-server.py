#!/usr/bin/env python3
"""Stand-in for Pelvenor Display's release download server (the real one can't be had here).

Serves the release files under FOLDER and a release manifest generated from them, on 127.0.0.1:PORT:
  FOLDER/v<version>/<file>   ->  GET /v<version>/<file>   (GET /v<version>/ lists the folder: the release page)
  GET /latest/manifest.json  ->  {"releases": [{"tag": PREFIX + version, "releaseUrl": ".../v<version>/",
                                                "assets": [{"name": <file>}, ...]}, ...]}
Signatures (<file>.sig, <file>.asc) are served but not listed as assets; the app fetches <asset url>.sig.
Assets carry no url: the app builds it as <base>/v<version>/<file>.

Usage:  python3 stubs/update-server.py FOLDER PORT [--tag-prefix desktop-display-v]
Then start the app with PELVENOR_UPDATE_BASE_URL=http://127.0.0.1:PORT
"""
import argparse
import functools
import http.server
import json
import os


def manifest(folder, prefix, base):
    releases = []
    for entry in sorted(os.listdir(folder)):
        path = os.path.join(folder, entry)
        if entry.startswith("v") and os.path.isdir(path):
            names = sorted(f for f in os.listdir(path) if not f.endswith((".sig", ".asc")))
            releases.append({
                "tag": prefix + entry[1:],
                "releaseUrl": f"{base}/{entry}/",
                "assets": [{"name": name} for name in names],
            })
    return {"releases": releases}


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/latest/manifest.json":
            return super().do_GET()
        body = json.dumps(manifest(self.directory, self.server.tag_prefix, "http://" + self.headers["Host"])).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Pelvenor Display update server stub")
    parser.add_argument("folder", help="holds v<version>/ folders with the release files")
    parser.add_argument("port", type=int)
    parser.add_argument("--tag-prefix", default="desktop-display-v")
    args = parser.parse_args()
    server = http.server.ThreadingHTTPServer(
        ("127.0.0.1", args.port), functools.partial(Handler, directory=os.path.abspath(args.folder)))
    server.tag_prefix = args.tag_prefix
    print(f"Serving {args.folder} on http://127.0.0.1:{args.port}/latest/manifest.json", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
