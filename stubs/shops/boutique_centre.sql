-- boutique_centre: phone and accessories shop with more than one page (10 rows) of every list.
-- Rows are generated from the temp table seq; dates count back from now, so the newest row of
-- each kind is dated today.
CREATE TEMP TABLE seq AS WITH RECURSIVE s(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM s WHERE i < 120) SELECT i FROM s;

INSERT INTO company_info VALUES (1, 'Boutique Centre', 'Téléphonie et accessoires', '12 rue Didouche Mourad, Alger',
  '021 63 45 78', '000016001234567', '000116001234589', '16/00-1234567B21', '16011234567', '00799999001234567890',
  'boutique-centre.example', NULL, 'Merci de votre visite !', '1', 'DZD');
INSERT INTO capital(date, amount, note) VALUES (date('now', 'localtime', '-1 year'), 500000, 'Apport initial');
INSERT INTO zakat_payments(date, amount) VALUES (date('now', 'localtime', '-40 days'), 18500);
INSERT INTO worker_payments(worker_name, date, montant) SELECT json_extract('["Yacine","Farid"]', printf('$[%d]', i % 2)),
  date('now', 'localtime', 'start of month', printf('-%d months', (i - 1) / 2)), 45000 FROM seq WHERE i <= 4;

INSERT INTO suppliers(id, code_supplier, nom_entreprise, telephone, email, adresse, categorie_activite, statut, nif, nis, rc, ai, solde)
SELECT i, printf('FR%04d', i), json_extract('["Tech Import","Digital Distribution","Mobile Pro","Atlas Accessoires","Sahara Électronique","Nord Télécom"]',
  printf('$[%d]', (i - 1) % 6)) || CASE WHEN i <= 6 THEN ' Alger' ELSE ' Oran' END, printf('0661%06d', i * 48271 % 1000000),
  printf('contact%d@fournisseur.example', i), printf('Zone industrielle, lot %d', i),
  json_extract('["Accessoires","Audio","Pièces détachées"]', printf('$[%d]', i % 3)), 'actif', printf('0009%011d', i * 7919),
  printf('0019%011d', i * 104729), printf('16/00-%07dB19', i * 3301), printf('1602%07d', i * 911),
  CASE WHEN i % 2 = 0 THEN i * 4150 % 60000 + 5000 ELSE 0 END
FROM seq WHERE i <= 12;
INSERT INTO supplier_payments(supplier_id, date, amount, reference, method)
SELECT (i - 1) % 12 + 1, datetime('now', 'localtime', printf('-%d days', (i - 1) * 8)), i * 1730 % 20000 + 3000,
  printf('VRS-%04d', i), json_extract('["Espèces","Chèque","Virement"]', printf('$[%d]', i % 3))
FROM seq WHERE i <= 20;

INSERT INTO clients(id, code_client, nom_complet, prenom, nom, telephone, telephone2, ville, email, email_professionnel,
  adresse, nif, nis, rc, ai, activity, representative, statut)
SELECT i, printf('CL%04d', i), p || ' ' || f, p, f, printf('0550%06d', i * 7919 % 1000000),
  CASE WHEN i % 4 = 0 THEN printf('0770%06d', i * 6007 % 1000000) END, v, printf('client%d@mail.example', i),
  CASE WHEN pro THEN printf('achats%d@entreprise.example', i) END, printf('%d cité des Oliviers, %s', i * 3, v),
  CASE WHEN pro THEN printf('0001%011d', i * 7919) END, CASE WHEN pro THEN printf('0011%011d', i * 6151) END,
  CASE WHEN pro THEN printf('16/00-%07dB20', i * 4099) END, CASE WHEN pro THEN printf('1603%07d', i * 733) END,
  CASE WHEN pro THEN 'Revendeur' ELSE 'Particulier' END, CASE WHEN pro THEN 'Yacine' END,
  CASE WHEN i % 11 = 0 THEN 'inactif' ELSE 'actif' END
FROM (SELECT i, i % 5 = 0 AS pro,
  json_extract('["Amine","Karim","Yasmine","Sofiane","Nadia","Walid","Lina","Mehdi","Samira","Rachid"]', printf('$[%d]', (i - 1) % 10)) p,
  json_extract('["Benali","Haddad","Mansouri","Boudiaf","Kaci","Saadi","Cherif","Belkacem","Amrani","Ziani"]',
    printf('$[%d]', ((i - 1) * 3 + (i - 1) / 10) % 10)) f,
  json_extract('["Alger","Blida","Boumerdès","Tipaza","Oran"]', printf('$[%d]', i % 5)) v
  FROM seq WHERE i <= 25);
INSERT INTO client_payments(client_id, date, amount, reference, method)
SELECT (i - 1) % 25 + 1, datetime('now', 'localtime', printf('-%d days', (i - 1) * 5)), i * 1370 % 9000 + 1000,
  printf('VER-%04d', i), json_extract('["Espèces","Chèque","Virement"]', printf('$[%d]', i % 3))
FROM seq WHERE i <= 35;
-- Every third client owes money; paid totals are the sums of their payments.
UPDATE clients SET montant_paye = (SELECT COALESCE(SUM(amount), 0) FROM client_payments WHERE client_id = clients.id),
  solde = CASE WHEN id % 3 = 0 THEN -(id * 1370 % 9000 + 1500) ELSE 0 END;
UPDATE clients SET montant_total = montant_paye - solde, type_solde = CASE WHEN solde < 0 THEN 'negatif' ELSE 'positif' END;

INSERT INTO categories(name) VALUES ('Chargeurs'), ('Audio'), ('Protection'), ('Stockage'), ('Accessoires');
INSERT INTO brands(name) VALUES ('Samsung'), ('Apple'), ('Xiaomi'), ('Anker'), ('JBL');
INSERT INTO products(id, designation, code_bar, ean, category_id, brand_id, supplier_id, purchase_price, retail_price,
  wholesale_price, semi_wholesale_price, tax_percent, stock, alert_quantity, shelf, color, size, expiry_date,
  batch_number, production_date)
SELECT i, json_extract('["Chargeur rapide 25W","Câble USB-C 1m","Écouteurs Bluetooth","Casque audio","Coque silicone",
  "Verre trempé","Carte microSD 64 Go","Clé USB 32 Go","Batterie externe 10000mAh","Support voiture","Enceinte portable",
  "Montre connectée"]', printf('$[%d]', x)) || ' ' || c, printf('BC%06d', i),
  e || (SELECT (10 - SUM(substr(e, k.i, 1) * (3 - 2 * (k.i % 2))) % 10) % 10 FROM seq k WHERE k.i <= 12),
  json_extract('[1,1,2,2,3,3,4,4,1,5,2,5]', printf('$[%d]', x)), i % 5 + 1, i % 12 + 1, pp,
  CAST(pp * 1.6 / 50 + 0.5 AS INT) * 50, pp * 1.3, pp * 1.45, 19, i * 7 % 40, 5,
  printf('R%d-%d', (i - 1) % 4 + 1, (i - 1) / 4 + 1), c, CASE WHEN x IN (4, 5) THEN '6.1"' END,
  date('now', 'localtime', printf('+%d days', 1000 - i * 11)), printf('LOT-%03d', i),
  date('now', 'localtime', printf('-%d days', i * 11))
FROM (SELECT i, (i - 1) % 12 x, CASE WHEN i <= 12 THEN 'Noir' ELSE 'Blanc' END c, '613' || printf('%09d', i * 7654321 % 1000000000) e,
  json_extract('[900,450,2200,4500,350,250,1300,900,2600,700,3800,5200]', printf('$[%d]', (i - 1) % 12)) pp
  FROM seq WHERE i <= 24);

INSERT INTO service_categories(name) VALUES ('Réparation'), ('Logiciel'), ('Conseil');
INSERT INTO services(name, description, category_id, price) VALUES
  ('Remplacement écran', 'Pose d''un écran neuf, garantie 3 mois', 1, 6500), ('Changement batterie', 'Batterie d''origine', 1, 3500),
  ('Réparation connecteur', 'Connecteur de charge', 1, 2500), ('Nettoyage', 'Nettoyage interne après oxydation', 1, 1500),
  ('Diagnostic', 'Recherche de panne', 1, 800), ('Déblocage réseau', 'Déblocage opérateur', 2, 2000),
  ('Flashage', 'Réinstallation du système', 2, 1800), ('Transfert de données', 'Ancien vers nouveau téléphone', 2, 1000),
  ('Récupération de données', 'Photos et contacts', 2, 4000), ('Configuration email', 'Comptes mail et synchronisation', 2, 600),
  ('Pose film protection', 'Film ou verre trempé', 3, 300), ('Conseil achat', 'Choix d''un appareil', 3, 0);

INSERT INTO maintenance_devices(name) VALUES ('Smartphone'), ('Tablette'), ('Ordinateur portable');
INSERT INTO maintenance_brands(name) VALUES ('Samsung'), ('Apple'), ('Xiaomi'), ('Oppo'), ('Huawei');
INSERT INTO maintenance_faults(name) VALUES ('Écran cassé'), ('Batterie défectueuse'), ('Ne charge pas'), ('Pas de son'), ('Système bloqué');
INSERT INTO maintenance_repairs(client_name, client_phone, device_id, brand_id, fault_id, model_name, color, imei,
  serial_number, description, status, date_received, estimated_cost, technician, spare_part_id, spare_part_quantity,
  commission, commission_amount)
SELECT c.nom_complet, c.telephone, 1 + (i % 4 = 0), i % 5 + 1, i * 3 % 5 + 1,
  json_extract('[["Galaxy A54","iPhone 12","Redmi Note 12","Reno 8","P30 Lite"],["Galaxy Tab A8","iPad 9","Redmi Pad","Pad Air","MatePad 11"]]',
  printf('$[%d][%d]', i % 4 = 0, i % 5)),
  json_extract('["Noir","Blanc","Bleu"]', printf('$[%d]', i % 3)), printf('35%013d', i * 982451653 % 10000000000000),
  printf('SN%08d', i * 7411), json_extract('["Tombé par terre","Chauffe beaucoup","Ne s''allume plus","Dépôt pour contrôle"]',
  printf('$[%d]', i % 4)), json_extract('["en_attente","en_cours","terminé","completed_paid","waiting_paid"]', printf('$[%d]', i % 5)),
  datetime('now', 'localtime', printf('-%d days', (i - 1) * 6)), i * 1250 % 8000 + 1500,
  json_extract('["Yacine","Farid","Hakim"]', printf('$[%d]', i % 3)), CASE WHEN i % 3 = 0 THEN 6 END, CASE WHEN i % 3 = 0 THEN 1 END,
  '10%', (i * 1250 % 8000 + 1500) / 10.0
FROM seq JOIN clients c ON c.id = i * 7 % 25 + 1 WHERE i <= 14 ORDER BY i;

INSERT INTO plannings(clientName, clientPhone, clientAddress, clientRC, clientNIF, clientNIS, clientAI, serviceType,
  serviceDescription, notes, priority, scheduledDate, scheduledTime, deadline, status, revenue, paymentAmount,
  paymentPercentage, calculationMethod, taxRate, products_json)
SELECT c.nom_complet, c.telephone, c.adresse, c.rc, c.nif, c.nis, c.ai, s.name, s.description,
  json_extract('["Appeler avant de passer","Client fidèle","Apporter la facture",""]', printf('$[%d]', i % 4)),
  json_extract('["haute","normale","basse"]', printf('$[%d]', i % 3)), d, printf('%02d:%02d', 9 + i % 8, i % 2 * 30),
  date(d, '+7 days'), st, s.price + COALESCE(p.retail_price, 0),
  CASE st WHEN 'terminé' THEN s.price + COALESCE(p.retail_price, 0) WHEN 'en_cours' THEN (s.price + COALESCE(p.retail_price, 0)) / 2 ELSE 0 END,
  CASE st WHEN 'terminé' THEN 100 WHEN 'en_cours' THEN 50 ELSE 0 END, 'pourcentage', 19,
  CASE WHEN p.id IS NOT NULL THEN json_array(json_object('name', p.designation, 'quantity', 1, 'price', p.retail_price)) END
FROM (SELECT i, date('now', 'localtime', printf('%+d days', (i - 4) * 3)) d,
  CASE WHEN i = 13 THEN 'annulé' WHEN i < 4 THEN 'terminé' WHEN i = 4 THEN 'en_cours' ELSE 'planifié' END st FROM seq WHERE i <= 13)
JOIN clients c ON c.id = i * 4 % 25 + 1 JOIN services s ON s.id = (i - 1) % 12 + 1
LEFT JOIN products p ON p.id = i AND i % 2 = 0 ORDER BY i;

INSERT INTO expenses(expense_number, category, description, amount, date, payment_method, note)
SELECT printf('DEP-%04d', i), json_extract('["Loyer","Électricité","Internet","Transport","Fournitures","Entretien"]', printf('$[%d]', x)),
  json_extract('["Loyer du local","Facture Sonelgaz","Abonnement fibre","Livraison fournisseur","Sacs et tickets","Climatiseur"]', printf('$[%d]', x)),
  json_extract('[40000,6500,3500,1200,2500,4000]', printf('$[%d]', x)), datetime('now', 'localtime', printf('-%d days', (i - 1) * 12)),
  json_extract('["Espèces","Chèque","Virement"]', printf('$[%d]', i % 3)), CASE WHEN i % 4 = 0 THEN 'Reçu classé' END
FROM (SELECT i, (i - 1) % 6 x FROM seq WHERE i <= 15);

-- Documents: n is global, k the id within its kind; d spreads each kind over about six months back from now.
CREATE TEMP TABLE doc AS SELECT s.i + v.column2 n, v.column1 kind, s.i k,
  datetime('now', 'localtime', printf('-%d minutes', (s.i - 1) * 175 * 1440 / v.column3 + (s.i - 1) * 97 % 600)) d,
  CASE WHEN v.column1 IN ('ACH', 'RET') THEN (s.i + v.column2) * 5 % 12 + 1 WHEN (s.i + v.column2) % 6 <> 0 THEN (s.i + v.column2) * 7 % 25 + 1 END party
FROM seq s JOIN (VALUES ('sale', 0, 40), ('FV', 40, 18), ('BL', 58, 14), ('PF', 72, 12), ('ACH', 84, 15), ('RET', 99, 11)) v
  ON s.i <= v.column3;
CREATE TEMP TABLE line AS SELECT d.n, d.kind, d.k, p.id pid, p.designation name, (d.n + j.i) % 3 + 1 + CASE WHEN d.kind = 'ACH' THEN 10 ELSE 0 END q,
  CASE WHEN d.kind IN ('ACH', 'RET') THEN p.purchase_price ELSE p.retail_price END price
FROM doc d JOIN seq j ON j.i <= 1 + d.n % 3 JOIN products p ON p.id = (d.n * 5 + j.i * 7) % 24 + 1 ORDER BY d.n, j.i;

INSERT INTO sale_items(sale_id, product_id, product_name, quantity, price, total)
SELECT k, pid, name, q, price, q * price FROM line WHERE kind = 'sale';
INSERT INTO sales(id, invoice_number, client_id, client_name, date, total_amount, amount_received, status, payment_method, note)
SELECT d.k, printf('TK-%05d', d.k), c.id, COALESCE(c.nom_complet, 'Passager'), d.d, t.total,
  CASE WHEN d.k % 7 = 0 THEN round(t.total / 2) ELSE t.total END, CASE WHEN d.k % 7 = 0 THEN 'pending' ELSE 'paid' END,
  json_extract('["Espèces","Carte CIB","Espèces"]', printf('$[%d]', d.k % 3)),
  json_object('items', json((SELECT json_group_array(json_object('designation', product_name, 'quantite', quantity, 'prix', price, 'total', total))
    FROM sale_items WHERE sale_id = d.k)), 'manualDiscount', 0, 'discountType', 'percent', 'isCreditSale', json(iif(d.k % 7 = 0, 'true', 'false')))
FROM doc d LEFT JOIN clients c ON c.id = d.party JOIN (SELECT sale_id, SUM(total) total FROM sale_items GROUP BY sale_id) t ON t.sale_id = d.k
WHERE d.kind = 'sale' ORDER BY d.k;

CREATE TEMP TABLE sdoc AS SELECT d.kind, d.k id, printf('%s-%s-%04d', d.kind, substr(d.d, 1, 4), d.k) number, d.party, d.d date,
  json_extract('["Chèque","Espèces","Virement"]', printf('$[%d]', d.n % 3)) pay, t.ht, round(t.ht * 0.19, 2) tva,
  CASE WHEN d.n % 3 = 1 THEN round(t.ht * 1.19 * 0.01, 2) ELSE 0 END stamp, t.js
FROM doc d JOIN (SELECT n, SUM(q * price) ht, json_group_array(json_object('designation', name, 'quantite', q, 'prix', price, 'total', q * price)) js
  FROM line GROUP BY n) t USING (n) WHERE d.kind <> 'sale';
INSERT INTO sales_invoices SELECT s.id, s.number, s.party, COALESCE(c.nom_complet, 'Passager'), s.date, NULL, s.pay, 19, s.ht, s.tva, s.stamp,
  s.ht + s.tva + s.stamp, CASE WHEN s.id % 6 = 0 THEN 'Transféré depuis BL' END, s.js
FROM sdoc s LEFT JOIN clients c ON c.id = s.party WHERE s.kind = 'FV' ORDER BY s.id;
INSERT INTO delivery_notes SELECT s.id, s.number, s.party, COALESCE(c.nom_complet, 'Passager'), s.date, NULL, s.pay, 19, s.ht, s.tva, s.stamp,
  s.ht + s.tva + s.stamp, NULL, s.js FROM sdoc s LEFT JOIN clients c ON c.id = s.party WHERE s.kind = 'BL' ORDER BY s.id;
INSERT INTO proforma_invoices SELECT s.id, s.number, s.party, COALESCE(c.nom_complet, 'Passager'), s.date, date(s.date, '+30 days'), s.pay,
  19, s.ht, s.tva, s.stamp, s.ht + s.tva + s.stamp, 'Offre valable 30 jours', s.js
FROM sdoc s LEFT JOIN clients c ON c.id = s.party WHERE s.kind = 'PF' ORDER BY s.id;
INSERT INTO purchase_invoices SELECT s.id, s.number, s.party, f.nom_entreprise, s.date, s.pay,
  json_extract('["payé","partiel","impayé"]', printf('$[%d]', s.id % 3)), 19, s.ht, s.tva, s.stamp, s.ht + s.tva + s.stamp, NULL, s.js
FROM sdoc s JOIN suppliers f ON f.id = s.party WHERE s.kind = 'ACH' ORDER BY s.id;
INSERT INTO purchase_returns SELECT s.id, s.number, s.party, f.nom_entreprise, s.date, s.pay, 'validé', 19, s.ht, s.tva, s.stamp,
  s.ht + s.tva + s.stamp, 'Article défectueux', s.js FROM sdoc s JOIN suppliers f ON f.id = s.party WHERE s.kind = 'RET' ORDER BY s.id;
