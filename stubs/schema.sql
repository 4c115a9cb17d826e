-- Schema shared by every stub shop database: the tables and columns the app's LocalShopDbReader
-- and document preview builders read. meta.last_sync is stamped when the database is built.
CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO meta VALUES ('last_sync', strftime('%Y-%m-%dT%H:%M:%SZ', 'now'));
CREATE TABLE company_info(id INTEGER PRIMARY KEY, societe TEXT, activite TEXT, adresse TEXT, telephone TEXT,
  nif TEXT, nis TEXT, rc TEXT, ai TEXT, rib TEXT, website TEXT, photo_path TEXT, ticket_note TEXT,
  ticket_note_enabled TEXT, currency TEXT);
CREATE TABLE clients(id INTEGER PRIMARY KEY, code_client TEXT, nom_complet TEXT, prenom TEXT, nom TEXT,
  telephone TEXT, telephone2 TEXT, ville TEXT, email TEXT, email_professionnel TEXT, adresse TEXT, nif TEXT,
  nis TEXT, rc TEXT, ai TEXT, activity TEXT, representative TEXT, statut TEXT, montant_total REAL DEFAULT 0,
  montant_paye REAL DEFAULT 0, solde REAL DEFAULT 0, type_solde TEXT DEFAULT 'positif');
CREATE TABLE client_payments(id INTEGER PRIMARY KEY, client_id INTEGER, date TEXT, amount REAL, reference TEXT, method TEXT);
CREATE TABLE suppliers(id INTEGER PRIMARY KEY, code_supplier TEXT, nom_entreprise TEXT, telephone TEXT, email TEXT,
  adresse TEXT, categorie_activite TEXT, statut TEXT, nif TEXT, nis TEXT, rc TEXT, ai TEXT, solde REAL DEFAULT 0,
  type_solde TEXT DEFAULT 'positif');
CREATE TABLE supplier_payments(id INTEGER PRIMARY KEY, supplier_id INTEGER, date TEXT, amount REAL, reference TEXT, method TEXT);
CREATE TABLE categories(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE brands(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE products(id INTEGER PRIMARY KEY, designation TEXT, code_bar TEXT, ean TEXT, category_id INTEGER,
  brand_id INTEGER, supplier_id INTEGER, purchase_price REAL, retail_price REAL, wholesale_price REAL,
  semi_wholesale_price REAL, tax_percent REAL, stock REAL, sukh REAL, alert_quantity REAL, shelf TEXT, color TEXT,
  size TEXT, expiry_date TEXT, batch_number TEXT, production_date TEXT);
CREATE TABLE service_categories(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE services(id INTEGER PRIMARY KEY, name TEXT, description TEXT, category_id INTEGER, price REAL);
CREATE TABLE maintenance_devices(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE maintenance_brands(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE maintenance_faults(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE maintenance_repairs(id INTEGER PRIMARY KEY, client_name TEXT, client_phone TEXT, device_id INTEGER,
  brand_id INTEGER, fault_id INTEGER, model_name TEXT, color TEXT, imei TEXT, serial_number TEXT, description TEXT,
  status TEXT, date_received TEXT, estimated_cost REAL, technician TEXT, spare_part_id INTEGER,
  spare_part_quantity INTEGER, commission TEXT, commission_amount REAL);
CREATE TABLE plannings(id INTEGER PRIMARY KEY, clientName TEXT, clientPhone TEXT, clientAddress TEXT, clientRC TEXT,
  clientNIF TEXT, clientNIS TEXT, clientAI TEXT, serviceType TEXT, serviceDescription TEXT, notes TEXT,
  priority TEXT, scheduledDate TEXT, scheduledTime TEXT, deadline TEXT, status TEXT, revenue REAL,
  paymentAmount REAL, paymentPercentage REAL, calculationMethod TEXT, taxRate REAL, products_json TEXT);
CREATE TABLE sales(id INTEGER PRIMARY KEY, invoice_number TEXT, client_id INTEGER, client_name TEXT, date TEXT,
  total_amount REAL, amount_received REAL, status TEXT, payment_method TEXT, note TEXT);
CREATE TABLE sale_items(id INTEGER PRIMARY KEY, sale_id INTEGER, product_id INTEGER, product_name TEXT, name TEXT,
  quantity REAL, price REAL, total REAL);
CREATE TABLE sales_invoices(id INTEGER PRIMARY KEY, invoice_number TEXT, client_id INTEGER, client_name TEXT,
  date TEXT, valid_until TEXT, payment_method TEXT, tax_rate REAL, total_ht REAL, tva_amount REAL,
  stamp_duty REAL, total_ttc REAL, note TEXT, products_json TEXT);
CREATE TABLE delivery_notes(id INTEGER PRIMARY KEY, invoice_number TEXT, client_id INTEGER, client_name TEXT,
  date TEXT, valid_until TEXT, payment_method TEXT, tax_rate REAL, total_ht REAL, tva_amount REAL,
  stamp_duty REAL, total_ttc REAL, note TEXT, products_json TEXT);
CREATE TABLE proforma_invoices(id INTEGER PRIMARY KEY, invoice_number TEXT, client_id INTEGER, client_name TEXT,
  date TEXT, valid_until TEXT, payment_method TEXT, tax_rate REAL, total_ht REAL, tva_amount REAL,
  stamp_duty REAL, total_ttc REAL, note TEXT, products_json TEXT);
CREATE TABLE purchase_invoices(id INTEGER PRIMARY KEY, invoice_number TEXT, supplier_id INTEGER, supplier_name TEXT,
  date TEXT, payment_method TEXT, status TEXT, tax_rate REAL, total_ht REAL, tva_amount REAL, stamp_duty REAL,
  total_ttc REAL, note TEXT, products_json TEXT);
CREATE TABLE purchase_returns(id INTEGER PRIMARY KEY, return_number TEXT, supplier_id INTEGER, supplier_name TEXT,
  date TEXT, payment_method TEXT, status TEXT, tax_rate REAL, total_ht REAL, tva_amount REAL, stamp_duty REAL,
  total_ttc REAL, note TEXT, products_json TEXT);
CREATE TABLE expenses(id INTEGER PRIMARY KEY, expense_number TEXT, category TEXT, description TEXT, amount REAL,
  date TEXT, payment_method TEXT, note TEXT);
CREATE TABLE worker_payments(id INTEGER PRIMARY KEY, worker_name TEXT, date TEXT, montant REAL);
CREATE TABLE zakat_payments(id INTEGER PRIMARY KEY, date TEXT, amount REAL);
CREATE TABLE capital(id INTEGER PRIMARY KEY, date TEXT, amount REAL, note TEXT);
