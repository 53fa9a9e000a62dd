#!/usr/bin/env python3
"""Stand-in for the app's server and Qiniu's upload server: python3 stubs/server.py [port] (0: a free one,
printed first). POSTs to the two API paths are checked and stored (GET reads them back); POST / takes a
Qiniu form upload (token, key, file) signed with QiniuUploader's keys; GET /<key> serves the file."""
import base64, email, email.policy, hashlib, hmac, json, sys, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BUCKET, ACCESS_KEY, SECRET_KEY = "momo", "momo-access-key", "momo-secret-key"
PROFILE, REAL = "/api/v1/user/info/modify", "/api/v1/user/real/info"
STORE, FILES = {PROFILE: {}, REAL: {}}, {}


def check(path, form):
    if path == PROFILE:
        if not form:
            return "没有要修改的资料"
        if not form.get("height", "0").isdigit():
            return "身高须为数字"
        if not form.get("name", "-").strip():
            return "昵称不能为空"
    else:
        for field in ("real_name", "age", "pic"):
            if not form.get(field, "").strip():
                return field + " 不能为空"
        if not form["age"].isdigit():
            return "年龄须为数字"


def check_token(token, key):
    try:
        access, sign, policy = token.split(":")
        scope = json.loads(base64.urlsafe_b64decode(policy + "=" * (-len(policy) % 4)))
        digest = hmac.new(SECRET_KEY.encode(), policy.encode(), hashlib.sha1).digest()
        if access == ACCESS_KEY and hmac.compare_digest(sign, base64.urlsafe_b64encode(digest).decode()) \
                and scope["scope"] in (BUCKET, BUCKET + ":" + key) and scope["deadline"] > time.time():
            return True
    except (ValueError, KeyError, TypeError):
        pass


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("X-Reqid", str(time.time()))  # Qiniu's SDK takes a reply without it as failed
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path
        found = STORE.get(path, FILES.get(path[1:]))
        self.reply(404, {"error": "not found"}) if found is None else self.reply(200, found)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        path = urllib.parse.urlparse(self.path).path
        if path == "/":
            message = email.message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body,
                                               policy=email.policy.HTTP)
            parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in message.iter_parts()}
            key = parts.get("key", b"").decode()
            if "file" not in parts or not check_token(parts.get("token", b"").decode(), key):
                return self.reply(401, {"error": "bad token or no file"})
            FILES[key] = parts["file"]
            return self.reply(200, {"key": key, "hash": hashlib.sha1(parts["file"]).hexdigest()})
        if path not in STORE:
            return self.reply(404, {"code": 404, "err": "not found"})
        form = {k: v[-1] for k, v in urllib.parse.parse_qs(body.decode(), keep_blank_values=True).items()}
        err = check(path, form)
        if not err:
            STORE[path].update(form)
        self.reply(200, {"code": 400, "err": err} if err else {"code": 200})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
