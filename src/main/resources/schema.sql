-- Tables of the BOM calculation (PostgreSQL); may be run again on a database that holds them.
CREATE TABLE IF NOT EXISTS leverancier (
    instance_id      bigint PRIMARY KEY,
    leverancier_naam text NOT NULL
);

CREATE TABLE IF NOT EXISTS product (
    instance_id           bigint PRIMARY KEY,
    product_naam_nl       text,
    product_art_code      text,
    product_in_price      numeric(12,2) NOT NULL DEFAULT 0,
    product_make_cost     numeric(12,2) NOT NULL DEFAULT 0,
    product_bom_value     numeric(12,2) NOT NULL DEFAULT 0,
    product_klein_mat     numeric(12,2) NOT NULL DEFAULT 0,
    product_value         numeric(12,2) NOT NULL DEFAULT 0,
    product_price         numeric(12,2) NOT NULL DEFAULT 0,
    product_price_margin  numeric(12,2) NOT NULL DEFAULT 0,
    preferred_supplier_id bigint REFERENCES leverancier
);

-- One row per component: product_id holds amount of mat_product_id.
CREATE TABLE IF NOT EXISTS prod_mat (
    samenstelling_id bigserial PRIMARY KEY,
    product_id       bigint NOT NULL REFERENCES product,
    mat_product_id   bigint NOT NULL REFERENCES product,
    amount           numeric(12,4) NOT NULL
);

-- 0 idle, 1 scheduled, 2 running, 3 failed
CREATE TABLE IF NOT EXISTS bom_calc_status (
    status integer NOT NULL
);
INSERT INTO bom_calc_status (status) SELECT 0 WHERE NOT EXISTS (SELECT 1 FROM bom_calc_status);
