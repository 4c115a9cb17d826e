#!/usr/bin/env python3
"""Stand-in for the SaaS API and the backup server the app talks to, on one loopback port.

Each shop is stubs/shops/<designation>.sql, run after stubs/schema.sql into a SQLite database in a
temp folder at startup; every shop answer is read from that database. Releases come from a JSON
list (--releases) and their files from stubs/downloads/.

    python3 stubs/shop_server.py --port 8765 [--releases stubs/releases_none.json]

--port 0 picks a free port. The first stdout line is "LISTENING <port>"; then one line per request
and one per installed-report.

SaaS API:  POST api/mobile/handshake, POST api/mobile/sync-all,
           GET api/mobile/app-update/check, POST api/mobile/app-update/installed
Backup:    POST api/mobile/backup-download (SQLite bytes), POST api/mobile/backup-info
Files:     GET downloads/<file>
"""
import argparse
import hashlib
import json
import os
import signal
import sqlite3
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DOWNLOADS = os.path.join(HERE, "downloads")
SHOPS = {}  # designation -> database path
RELEASES = []
INSTALLED = []  # installed-reports received, in order

# One full list per ModuleDataKind name, with the JSON names of ModuleListItem and the values
# LocalShopDbReader derives from the same columns.
CLIENTS = """SELECT id, code_client code, nom_complet name, prenom firstName, nom lastName, telephone phone,
 telephone2 phone2, ville city, email, email_professionnel professionalEmail, adresse address, nif, nis, ai,
 activity, representative, COALESCE(statut, 'actif') status, montant_paye totalPaid,
 MAX(CASE WHEN type_solde = 'negatif' THEN ABS(solde) ELSE 0 END, MAX(0, montant_total - montant_paye)) totalDue,
 montant_total montantTotal, solde balance, COALESCE(type_solde, 'positif') balanceType
 FROM clients {} ORDER BY nom_complet COLLATE NOCASE"""
SUPPLIERS = """SELECT id, code_supplier code, nom_entreprise name, telephone phone, email, adresse address,
 categorie_activite activity, COALESCE(statut, 'actif') status, nif, nis, ai, paid totalPaid, MAX(0, solde) totalDue,
 paid + MAX(0, solde) montantTotal, solde balance, COALESCE(type_solde, 'positif') balanceType
 FROM (SELECT s.*, (SELECT COALESCE(SUM(amount), 0) FROM supplier_payments WHERE supplier_id = s.id) paid FROM suppliers s)
 {} ORDER BY nom_entreprise COLLATE NOCASE"""
DOCS = """SELECT id, {} invoiceNumber, {} clientName, date, {} total{} FROM {} ORDER BY date DESC, id DESC"""
MODULES = {
    "CLIENTS": CLIENTS.format(""),
    "CLIENTS_DEBTS": CLIENTS.format("WHERE type_solde = 'negatif' OR solde < 0"),
    "SUPPLIERS": SUPPLIERS.format(""),
    "SUPPLIERS_DEBTS": SUPPLIERS.format("WHERE solde > 0"),
    "PRODUCTS": """SELECT p.id, p.designation name, CASE WHEN c.name IS NULL THEN b.name WHEN b.name IS NULL THEN c.name
 ELSE c.name || ' · ' || b.name END subtitle, p.code_bar barcode, p.ean, p.retail_price price,
 p.purchase_price purchasePrice, p.wholesale_price wholesalePrice, p.semi_wholesale_price semiWholesalePrice,
 p.tax_percent taxPercent, p.stock, p.shelf, p.color, p.size, p.alert_quantity alertQuantity, p.expiry_date expiryDate,
 p.batch_number batchNumber, c.name categoryName, b.name brandName, s.nom_entreprise supplierName
 FROM products p LEFT JOIN categories c ON c.id = p.category_id LEFT JOIN brands b ON b.id = p.brand_id
 LEFT JOIN suppliers s ON s.id = p.supplier_id ORDER BY p.designation COLLATE NOCASE""",
    "SERVICES": """SELECT s.id, s.name, s.description subtitle, sc.name activity, s.price FROM services s
 LEFT JOIN service_categories sc ON sc.id = s.category_id ORDER BY s.name COLLATE NOCASE""",
    "MAINTENANCE": """SELECT r.id, COALESCE(NULLIF(TRIM(REPLACE(COALESCE(d.name, '') || ' ' || COALESCE(b.name, '') || ' '
 || COALESCE(r.model_name, ''), '  ', ' ')), ''), 'Réparation #' || r.id) name,
 CASE WHEN f.name IS NULL THEN r.client_name WHEN r.client_name IS NULL THEN f.name ELSE r.client_name || ' · ' || f.name END subtitle,
 r.client_name clientName, r.client_phone phone, r.date_received date, COALESCE(r.estimated_cost, 0) total, r.status
 FROM maintenance_repairs r LEFT JOIN maintenance_devices d ON d.id = r.device_id
 LEFT JOIN maintenance_brands b ON b.id = r.brand_id LEFT JOIN maintenance_faults f ON f.id = r.fault_id
 ORDER BY r.date_received DESC, r.id DESC""",
    "PLANNINGS": """SELECT id, COALESCE(NULLIF(clientName, ''), 'Planning #' || id) name, clientName,
 CASE WHEN serviceDescription IS NULL THEN serviceType WHEN serviceType IS NULL THEN serviceDescription
 ELSE serviceType || ' · ' || serviceDescription END subtitle, clientPhone phone,
 TRIM(COALESCE(scheduledDate, '') || ' ' || COALESCE(scheduledTime, '')) date,
 CASE WHEN paymentAmount > 0 THEN paymentAmount ELSE COALESCE(revenue, 0) END total, status, priority activity
 FROM plannings ORDER BY scheduledDate DESC, id DESC""",
    "SALES": DOCS.format("invoice_number", "client_name", "total_amount", "", "sales"),
    "SALES_INVOICES": DOCS.format("invoice_number", "client_name", "total_ttc", "", "sales_invoices"),
    "DELIVERY_NOTES": DOCS.format("invoice_number", "client_name", "total_ttc", "", "delivery_notes"),
    "PROFORMAS": DOCS.format("invoice_number", "client_name", "total_ttc", "", "proforma_invoices"),
    "PURCHASES": DOCS.format("invoice_number", "supplier_name", "total_ttc", ", status", "purchase_invoices"),
    "PURCHASE_RETURNS": DOCS.format("return_number", "supplier_name", "total_ttc", ", status", "purchase_returns"),
    "EXPENSES": """SELECT id, COALESCE(NULLIF(description, ''), category) name, category subtitle,
 expense_number invoiceNumber, category clientName, date, amount total, payment_method status
 FROM expenses ORDER BY date DESC, id DESC""",
}


def build_shops(folder):
    schema = open(os.path.join(HERE, "schema.sql"), encoding="utf-8").read()
    shops_dir = os.path.join(HERE, "shops")
    for name in sorted(os.listdir(shops_dir)):
        if name.endswith(".sql"):
            path = os.path.join(folder, name[:-4] + ".db")
            con = sqlite3.connect(path)
            con.executescript(schema + open(os.path.join(shops_dir, name), encoding="utf-8").read())
            con.close()
            SHOPS[name[:-4]] = path


def shop(designation):
    """Database path of a designation, matched case-insensitively after trimming, or None."""
    return SHOPS.get(str(designation or "").strip().lower())


def query(path, sql):
    con = sqlite3.connect(f"file:{path}?mode=ro", uri=True)
    con.row_factory = sqlite3.Row
    try:
        return [dict(r) for r in con.execute(sql)]
    finally:
        con.close()


def last_sync(path):
    return query(path, "SELECT value FROM meta WHERE key = 'last_sync'")[0]["value"]


def item(row):
    # Null fields are left out, as the app's Gson defaults would read them the same.
    return {k: round(v, 2) if isinstance(v, float) else v for k, v in row.items() if v is not None}


def release_file(release):
    return os.path.join(DOWNLOADS, os.path.basename(release["file"]))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_request(self, code="-", size="-"):
        print(f"{self.command} {self.path} {code}", flush=True)

    def send(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"null")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api/mobile/app-update/check":
            return self.update_check(parse_qs(url.query))
        if url.path.startswith("/downloads/"):
            path = os.path.join(DOWNLOADS, os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(200, f.read(), "application/vnd.android.package-archive")
        self.send(404, {"ok": False, "message": "not_found"})

    def do_POST(self):
        routes = {
            "/api/mobile/handshake": self.handshake,
            "/api/mobile/sync-all": self.sync_all,
            "/api/mobile/app-update/installed": self.installed,
            "/api/mobile/backup-download": self.backup_download,
            "/api/mobile/backup-info": self.backup_info,
        }
        route = routes.get(urlsplit(self.path).path)
        if route is None:
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            return self.send(404, {"ok": False, "message": "not_found"})
        body = self.json_body()
        if body is None:
            return self.send(400, {"ok": False, "message": "bad_request"})
        route(body)

    def handshake(self, body):
        requested = str(body.get("db_designation") or "").strip()
        path = shop(requested)
        registered = os.path.basename(path)[:-3] if path else None
        company = query(path, "SELECT societe FROM company_info WHERE id = 1") if path else []
        self.send(200, {"ok": True, "designation": {
            "requested": requested,
            "found": path is not None,
            "matches": registered is not None and registered == requested,
            "registered_as": registered,
            "client_name": company[0]["societe"] if company else None,
        }})

    def sync_all(self, body):
        path = shop(body.get("db_designation"))
        if path is None:
            return self.send(200, {"ok": False, "message": "not_found"})
        modules = {}
        for kind, sql in MODULES.items():
            items = [item(r) for r in query(path, sql)]
            modules[kind] = {"ok": True, "module": kind, "page": 1, "limit": len(items), "total": len(items), "items": items}
        self.send(200, {"ok": True, "designation": os.path.basename(path)[:-3], "last_sync": last_sync(path), "modules": modules})

    def backup_download(self, body):
        path = shop(body.get("db_designation"))
        if path is None:
            return self.send(404, {"ok": False, "message": "not_found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def backup_info(self, body):
        path = shop(body.get("db_designation"))
        if path is None:
            return self.send(404, {"ok": False, "message": "not_found"})
        self.send(200, {"ok": True, "designation": os.path.basename(path)[:-3], "last_sync": last_sync(path),
                        "size": os.path.getsize(path)})

    def update_check(self, params):
        target = (params.get("app_target") or [""])[0]
        try:
            code = int((params.get("version_code") or [""])[0])
        except ValueError:
            return self.send(400, {"ok": False, "message": "version_code"})
        releases = sorted((r for r in RELEASES if r["app_target"] == target), key=lambda r: r["version_code"])
        newer = [r for r in releases if r["version_code"] > code]
        latest = None
        if releases:
            r = releases[-1]
            with open(release_file(r), "rb") as f:
                data = f.read()
            host = self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}"
            latest = {
                "id": r["id"], "version": r["version_name"], "version_code": r["version_code"],
                "download_url": f"http://{host}/downloads/{os.path.basename(r['file'])}",
                "changelog": r.get("changelog"), "file_size": len(data),
                "checksum": r.get("checksum") or hashlib.sha256(data).hexdigest(),
                "force_update": bool(r.get("force_update")),
            }
        # Skipping a forced release is not allowed, so any newer forced one forces the update.
        self.send(200, {"ok": True, "update_required": bool(newer),
                        "force_update": any(r.get("force_update") for r in newer), "latest": latest})

    def installed(self, body):
        report = {k: body.get(k) for k in ("update_id", "version_code", "designation")}
        known = any(r["id"] == report["update_id"] for r in RELEASES)
        INSTALLED.append(report)
        print(f"INSTALLED {json.dumps(report, ensure_ascii=False)} known={known}", flush=True)
        if not known:
            return self.send(404, {"ok": False, "message": "unknown_release"})
        self.send(200, {"ok": True})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--releases", default=os.path.join(HERE, "releases_none.json"))
    args = parser.parse_args()
    with open(args.releases, encoding="utf-8") as f:
        RELEASES.extend(json.load(f))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    with tempfile.TemporaryDirectory(prefix="shop_stub_") as folder:
        build_shops(folder)
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        print(f"LISTENING {server.server_port}", flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass
        finally:
            server.server_close()


if __name__ == "__main__":
    main()
