-- epicerie_nord: small grocery, one page per list. Its sales carry no note and it has no invoices
-- or delivery notes, so ticket previews and the product chart fall back to sale_items; repairs,
-- plannings and proformas are empty.
INSERT INTO company_info VALUES (1, 'Épicerie du Nord', 'Alimentation générale', '5 place du Marché, Tizi Ouzou',
  '026 21 11 22', '000015009876543', '000115009876521', '15/00-9876543A18', '15019876543', NULL, NULL, NULL,
  'Bonne journée', '0', 'DZD');
INSERT INTO capital(date, amount, note) VALUES (date('now', 'localtime', '-2 years'), 150000, 'Apport initial');
INSERT INTO clients(id, code_client, nom_complet, prenom, nom, telephone, ville, adresse, activity, statut, montant_total, montant_paye, solde, type_solde) VALUES
  (1, 'C001', 'Ali Meziane', 'Ali', 'Meziane', '0551203040', 'Tizi Ouzou', '3 rue des Frères Ait Ali', 'Particulier', 'actif', 9200, 6000, -3200, 'negatif'),
  (2, 'C002', 'Fatima Ouali', 'Fatima', 'Ouali', '0662405060', 'Tizi Ouzou', 'Cité 500 logements', 'Particulier', 'actif', 2500, 2500, 0, 'positif'),
  (3, 'C003', 'Café Le Djurdjura', NULL, NULL, '0770112233', 'Azazga', 'Route nationale 12', 'Restaurateur', 'actif', 15000, 11000, -4000, 'negatif');
INSERT INTO client_payments(client_id, date, amount, reference, method) VALUES
  (1, datetime('now', 'localtime', '-20 days'), 6000, 'P-001', 'Espèces'), (2, datetime('now', 'localtime', '-9 days'), 2500, 'P-002', 'Espèces'),
  (3, datetime('now', 'localtime'), 11000, 'P-003', 'Chèque');
INSERT INTO suppliers(id, code_supplier, nom_entreprise, telephone, adresse, categorie_activite, statut, solde) VALUES
  (1, 'F001', 'Grossiste Amrouche', '0555667788', 'Zone d''activité, Tizi Ouzou', 'Alimentation', 'actif', 12000),
  (2, 'F002', 'Laiterie de Kabylie', '0556778899', 'Draâ Ben Khedda', 'Produits laitiers', 'actif', 0);
INSERT INTO supplier_payments(supplier_id, date, amount, reference, method) VALUES
  (1, datetime('now', 'localtime', '-15 days'), 20000, 'R-001', 'Espèces'), (2, datetime('now', 'localtime', '-3 days'), 8000, 'R-002', 'Chèque');
INSERT INTO categories(name) VALUES ('Épicerie'), ('Crèmerie');
INSERT INTO products(id, designation, code_bar, ean, category_id, supplier_id, purchase_price, retail_price, wholesale_price,
  tax_percent, stock, alert_quantity, shelf, expiry_date, batch_number) VALUES
  (1, 'Huile de tournesol 1L', 'EP001', '6130000000017', 1, 1, 520, 600, 560, 9, 40, 10, 'A1', date('now', '+1 year'), 'H24'),
  (2, 'Semoule fine 1kg', 'EP002', '6130000000024', 1, 1, 90, 110, 100, 0, 3, 10, 'A2', date('now', '+8 months'), 'S11'),
  (3, 'Café moulu 250g', 'EP003', '6130000000031', 1, 1, 380, 450, 420, 19, 25, 5, 'A3', date('now', '+6 months'), 'C07'),
  (4, 'Lait UHT 1L', 'EP004', '6130000000048', 2, 2, 85, 100, 95, 0, 60, 20, 'B1', date('now', '+20 days'), 'L30'),
  (5, 'Fromage fondu 8 portions', 'EP005', '6130000000055', 2, 2, 160, 200, 185, 19, 12, 6, 'B2', date('now', '+2 months'), 'F02');
INSERT INTO services(name, description, price) VALUES ('Livraison à domicile', 'Dans un rayon de 5 km', 200);
INSERT INTO sales(id, invoice_number, client_id, client_name, date, total_amount, amount_received, status, payment_method) VALUES
  (1, 'T-0001', NULL, 'Passager', datetime('now', 'localtime'), 1400, 1400, 'paid', 'Espèces'),
  (2, 'T-0002', 1, 'Ali Meziane', datetime('now', 'localtime', '-1 day'), 3200, 0, 'pending', 'Crédit'),
  (3, 'T-0003', 3, 'Café Le Djurdjura', datetime('now', 'localtime', '-35 days'), 4500, 4500, 'paid', 'Chèque');
INSERT INTO sale_items(sale_id, product_id, product_name, quantity, price, total) VALUES
  (1, 1, 'Huile de tournesol 1L', 1, 600, 600), (1, 4, 'Lait UHT 1L', 8, 100, 800),
  (2, 5, 'Fromage fondu 8 portions', 4, 200, 800), (2, 1, 'Huile de tournesol 1L', 4, 600, 2400),
  (3, 3, 'Café moulu 250g', 10, 450, 4500);
INSERT INTO purchase_invoices(id, invoice_number, supplier_id, supplier_name, date, payment_method, status, tax_rate, total_ht,
  tva_amount, stamp_duty, total_ttc, products_json) VALUES
  (1, 'ACH-0001', 1, 'Grossiste Amrouche', datetime('now', 'localtime'), 'Espèces', 'partiel', 0, 31600, 0, 0, 31600,
   '[{"designation":"Huile de tournesol 1L","quantite":40,"prix":520},{"designation":"Semoule fine 1kg","quantite":120,"prix":90}]'),
  (2, 'ACH-0002', 2, 'Laiterie de Kabylie', datetime('now', 'localtime', '-3 days'), 'Chèque', 'payé', 0, 8400, 0, 0, 8400,
   '[{"designation":"Lait UHT 1L","quantite":80,"prix":85},{"designation":"Fromage fondu 8 portions","quantite":10,"prix":160}]');
INSERT INTO expenses(expense_number, category, description, amount, date, payment_method) VALUES
  ('D-001', 'Électricité', 'Facture Sonelgaz', 4200, datetime('now', 'localtime', '-6 days'), 'Espèces'),
  ('D-002', 'Transport', 'Carburant camionnette', 1500, datetime('now', 'localtime'), 'Espèces');
