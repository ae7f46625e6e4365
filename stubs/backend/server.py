#!/usr/bin/env python3
"""Stand-in for the app's own server, which cannot be had here.

It serves, on 127.0.0.1, what the app calls by name (stubs/hosts points the names here):
port 80 for the datasets list, a city's alerts, the categories and the conditions; port 443 with
TLS for the cities' stops databases (stops-data.example) and the reports posted to post.json
(transit-reports.example), which it keeps only over TLS.
The first path segment is the app's signed key, which it does not check. Its data are the plain
files in data/; the certificate, the JVM's trust store and the SQLite files go in work/, which
git ignores. Reports are kept in memory while it runs. It prints "ready" once it listens.
Run: python3 stubs/backend/server.py
"""
import csv
import json
import os
import re
import sqlite3
import ssl
import subprocess
import threading
import urllib.parse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
WORK = os.path.join(HERE, "work")


def rows(name):
    with open(os.path.join(DATA, name), encoding="utf-8", newline="") as f:
        return list(csv.DictReader(f, delimiter="\t"))


CITIES = {c["id"]: c for c in rows("cities.tsv")}
CATEGORIES = {c["tag"]: c for c in rows("categories.tsv")}
NEWS = rows("news.tsv")
with open(os.path.join(DATA, "cgu.txt"), encoding="utf-8") as f:
    CONDITIONS = f.read()
reports = []
lock = threading.Lock()


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def error(text):
    return {"error": text}


def datasets():
    return {"datasets": [{
        "id": c["id"], "name": c["name"], "city": c["city"],
        "latitudeCenter": c["latitude"], "longitudeCenter": c["longitude"],
        "version": c["version"], "urlSQLite": "/%s.sqlite" % c["id"],
        "urlAlerts": "/%s/alerts.json" % c["id"], "urlCategories": "/categories.json",
    } for c in CITIES.values()]}


def categories():
    return {"tags": [{"categoryName": c["name"], "categoryTag": c["tag"],
                      "groupName": c["group"], "groupImage": c["image"]}
                     for c in CATEGORIES.values()]}


def alerts(city):
    if city not in CITIES:
        return error("Ville inconnue")
    with lock:
        kept = [r for r in reports if r["dataset"] == city]
    located = [{
        "hideLocation": "0", "date": r["date"], "latitude": r["latitude"],
        "longitude": r["longitude"], "comment": r["comment"], "direction": r["direction"],
        "stopName": r["stopName"], "vehicleLine": r["vehicleLine"],
        "categoryName": CATEGORIES[r["categoryTag"]]["name"], "categoryTag": r["categoryTag"],
        "groupImage": CATEGORIES[r["categoryTag"]]["image"],
    } for r in reversed(kept)]
    news = []
    for n in NEWS:
        if n["dataset"] == city:
            item = {"hideLocation": "1", "date": n["date"], "comment": n["comment"],
                    "categoryName": n["category"], "alertTitle": n["title"],
                    "groupImage": n["image"]}
            if n["url"]:
                item["url"] = n["url"]
            news.append(item)
    return {"date": now(), "alerts": located + news}


def post(body):
    try:
        report = json.loads(urllib.parse.parse_qs(body)["json"][0])
    except (KeyError, ValueError):
        return error("Requête invalide")
    if report.get("dataset") not in CITIES:
        return error("Ville inconnue")
    if report.get("categoryTag") not in CATEGORIES:
        return error("Catégorie inconnue")
    if not report.get("stopName"):
        return error("Arrêt manquant")
    fields = ("isInVehicle", "stopName", "vehicleLine", "direction", "comment",
              "longitude", "latitude", "categoryTag", "dataset")
    kept = {k: str(report.get(k, "")) for k in fields}
    kept["date"] = now()
    with lock:
        reports.append(kept)
    return {"success": "Merci ! Ton alerte à %s est publiée." % kept["stopName"]}


def stops_database(city):
    """Builds the city's stops database from its stops file, once."""
    path = os.path.join(WORK, city + ".sqlite")
    if not os.path.exists(path):
        db = sqlite3.connect(path + ".part")
        db.execute("CREATE TABLE stops (name TEXT, lng REAL, lat REAL, line TEXT, dest TEXT, bgCol TEXT)")
        db.executemany("INSERT INTO stops VALUES (?, ?, ?, ?, ?, ?)",
                       [(s["stop"], float(s["lng"]), float(s["lat"]), s["line"], s["dest"], s["bgCol"])
                        for s in rows("stops-%s.tsv" % city)])
        db.commit()
        db.close()
        os.replace(path + ".part", path)
    return path


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers the client's "Expect: 100-continue" at once

    def handle_request(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8")
        path = urllib.parse.urlparse(self.path).path
        if path == "/cgu.txt":
            return self.send(CONDITIONS.encode("utf-8"), "text/plain; charset=utf-8")
        rest = "/" + path[1:].partition("/")[2]
        city = re.fullmatch(r"/(\w+)\.sqlite", rest)
        if city and city.group(1) in CITIES:
            with open(stops_database(city.group(1)), "rb") as f:
                return self.send(f.read(), "application/octet-stream")
        city = re.fullmatch(r"/(\w+)/alerts\.json", rest)
        if city:
            answer = alerts(city.group(1))
        elif rest == "/datasets.json":
            answer = datasets()
        elif rest == "/categories.json":
            answer = categories()
        elif rest == "/post.json":
            answer = post(body) if isinstance(self.connection, ssl.SSLSocket) else error("Connexion non chiffrée")
        else:
            answer = error("Service inconnu")
        self.send(json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    do_GET = do_POST = handle_request

    def send(self, data, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def certificate():
    """A certificate for stops-data.example and transit-reports.example, and a PKCS12 trust store
    holding it, for the JVM."""
    cert, key, store = (os.path.join(WORK, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=stops-data.example", "-addext",
                        "subjectAltName=DNS:stops-data.example,DNS:transit-reports.example", "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stops-data", "-file", cert,
                        "-keystore", store + ".part", "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
        os.replace(store + ".part", store)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def main():
    os.makedirs(WORK, exist_ok=True)
    context = certificate()
    http = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print("ready", flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
