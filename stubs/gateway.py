#!/usr/bin/env python3
"""Stand-in for the model gateway, and no language model: answers ChatBot's POST /v1/messages on 127.0.0.1
with a text made from the request itself (who is answered, their question, how many transcript lines came).

Usage: python3 stubs/gateway.py PORT TOKEN
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Gateway(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("content-length", 0)))
        if self.path != "/v1/messages":
            return self.reply(404, {"error": "not found"})
        if self.headers.get("authorization") != "Bearer " + TOKEN:
            return self.reply(401, {"error": "invalid token"})
        try:
            user = json.loads(raw)["messages"][-1]["content"]
            transcript, call = user.rsplit("\n\n", 1)
            sender, question = re.search(r"«(.*?)»: (.*)", call, re.S).groups()
        except (ValueError, KeyError, IndexError, TypeError, AttributeError):
            return self.reply(400, {"error": "not the request ChatBot sends"})
        lines = len(transcript.splitlines()) - 1
        text = f"{sender}, you asked: {question} ({lines} lines of the chat came with it.)"
        self.reply(200, {"content": [{"type": "text", "text": text}]})


if __name__ == "__main__":
    TOKEN = sys.argv[2]
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Gateway).serve_forever()
