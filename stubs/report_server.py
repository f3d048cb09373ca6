#!/usr/bin/env python3
"""Stand-in for the reporting server that ApiManager posts reports to; the real one can't be had here.

python3 stubs/report_server.py [--host localhost] [--port 8080] [--dir reports]

Takes the multipart POST /report, keeps json_body as N.json and image, when sent, as N.png in the
folder, and answers 200 naming the saved report, or 400 when json_body is missing or not JSON.
"""
import argparse
import email.parser
import email.policy
import http.server
import json
import os

parser = argparse.ArgumentParser()
parser.add_argument("--host", default="localhost")
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--dir", default="reports")
args = parser.parse_args()
os.makedirs(args.dir, exist_ok=True)


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        form = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        parts = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                 for part in (form.iter_parts() if form.is_multipart() else [])}
        try:
            json.loads(parts["json_body"])
        except (KeyError, ValueError):
            return self.answer(400, "json_body is missing or is not JSON")
        number = 1 + sum(name.endswith(".json") for name in os.listdir(args.dir))
        for key, ending in (("json_body", ".json"), ("image", ".png")):
            if key in parts:
                with open(os.path.join(args.dir, f"{number}{ending}"), "wb") as f:
                    f.write(parts[key])
        self.answer(200, f"saved report {number}")

    def answer(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


http.server.ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()
