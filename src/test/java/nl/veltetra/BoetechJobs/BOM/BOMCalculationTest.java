/*
 * Runs the BOM dataset's CalculateBOM operation through the engine against the database and checks
 * the returned rows, the values saved in product and the status in bom_calc_status. Before each
 * test, loadData rebuilds the schema and the fixture, so no test sees another's writes. The tests
 * expect status 0 after a successful run, a run with checkStatus only when status is 1, a refusal
 * at 2 or 3, and 3 after a failed run. The static helpers run their SQL on the connection of the
 * pool named by xam.jdbcPoolName.
 */
package nl.veltetra.BoetechJobs.BOM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.sql.JdbcBase;

/**
 * The jobs of the BOM dataset as the engine runs them, on the PostgreSQL test database.
 * Root Kast (1) holds 2 Deur (2) and 1.5 Frame (3); root Rek (4) holds 4 Frame; Frame holds 2 Buis
 * (5, with a preferred supplier) and 3 Bout (6).
 */
public class BOMCalculationTest {

    static Connection connection() throws SQLException {
        return JdbcBase.getConnection(ConfigurationProperties.get().get("xam.jdbcPoolName"));
    }

    /**
     * The string may hold several statements separated by semicolons, as loadData passes them.
     */
    static void sql(String pSql) throws SQLException {
        try (Statement lStatement = connection().createStatement()) {
            lStatement.execute(pSql);
        }
    }

    /**
     * Reads the first column of the first row, so the query must return a row. A SQL NULL reads as
     * 0.0, so the checks for a product_value of 0.0 also pass when the column was never written.
     */
    static double number(String pSql) throws SQLException {
        try (Statement lStatement = connection().createStatement(); ResultSet lRS = lStatement.executeQuery(pSql)) {
            lRS.next();
            return lRS.getDouble(1);
        }
    }

    @Before
    public void loadData() throws Exception {
        try (InputStream lIn = getClass().getResourceAsStream("/schema.sql")) {
            sql(new String(lIn.readAllBytes(), StandardCharsets.UTF_8));
        }
        // RESTART IDENTITY resets the sequences of the truncated tables, and the status goes back
        // to 0 so that each test starts with no run marked as in progress or failed.
        sql("TRUNCATE prod_mat, product, leverancier RESTART IDENTITY; UPDATE bom_calc_status SET status = 0;"
                + "INSERT INTO leverancier VALUES (1, 'Staalhandel');"
                + "INSERT INTO product (instance_id, product_naam_nl, product_art_code, product_in_price, product_make_cost,"
                + " product_klein_mat, product_price, preferred_supplier_id) VALUES (1, 'Kast', 'K-1', 0, 12.35, 0, 40, NULL),"
                + " (2, 'Deur', 'D-2', 4.99, 0, 0.01, 6, NULL), (3, 'Frame', 'F-3', 1, 2, 0.15, 10, NULL),"
                + " (4, 'Rek', 'R-4', 0, 5, 0, 30, NULL), (5, 'Buis', 'B-5', 1.25, 0.10, 0.05, 2, 1), (6, 'Bout', 'B-6', 0.30, 0.05, 0, 1, NULL);"
                + "INSERT INTO prod_mat (product_id, mat_product_id, amount) VALUES (1, 2, 2), (1, 3, 1.5), (4, 3, 4), (3, 5, 2), (3, 6, 3);");
    }

    /**
     * Each call makes a new engine and a new operation, so a parameter such as checkStatus does
     * not carry over into later calls.
     */
    private Operation calculateBOM() throws Exception {
        return new XamEngine().getDataset("BOM").getOperation("CalculateBOM");
    }

    private void assertRefused() throws Exception {
        try {
            calculateBOM().executeAsValueList();
            fail("run not refused");
        } catch (OperationException e) {
            assertEquals("BOM calculation is already in progress", e.getMessage());
        }
    }

    @Test
    public void fullCalculationReturnsTheTreeAndSavesChangedProducts() throws Exception {
        List<Map<String, Object>> lRows = calculateBOM().executeAsValueList();

        List<Object> lIds = new ArrayList<>();
        List<Object> lLevels = new ArrayList<>();
        for (Map<String, Object> lRow : lRows) {
            lIds.add(lRow.get("product_id"));
            lLevels.add(lRow.get("level"));
        }
        // The rows are each root's tree in depth-first order. Frame and its parts appear once
        // under Kast and again under Rek. List.of boxes its items, so ids must come back as Long
        // and levels as Integer.
        assertEquals(List.of(1L, 2L, 3L, 5L, 6L, 4L, 3L, 5L, 6L), lIds);
        assertEquals(List.of(0, 1, 1, 2, 2, 0, 1, 2, 2), lLevels);
        // The expected figures, worked from the fixture: Bout 0.30+0.05+0 = 0.35, Buis 1.40, Frame
        // BOM 2×1.40+3×0.35 = 3.85 and value 3.85+1+2+0.15 = 7.00, Deur 5.00. That makes Kast's
        // BOM 2×5+1.5×7 = 20.5, its value 20.5+12.35 = 32.85 and its margin 40−32.85 = 7.15. The
        // values are boxed to Double and compared with no delta.
        assertEquals(20.5, lRows.get(0).get("product_bom_value"));
        assertEquals(32.85, lRows.get(0).get("product_value"));
        assertEquals(7.15, lRows.get(0).get("product_price_margin"));
        // Frame under Kast: 1.5 × 7.00 = 10.5. Row 6 is Frame under Rek: 4 × 7.00 = 28.0.
        assertEquals(10.5, lRows.get(2).get("total_projduct_value"));
        assertEquals(28.0, lRows.get(6).get("total_projduct_value"));

        assertEquals(0.0, number("SELECT status FROM bom_calc_status"), 0);
        assertEquals(32.85, number("SELECT product_value FROM product WHERE instance_id = 1"), 0);
        // Rek: BOM 4 × 7.00 = 28, value 28+5 = 33, margin 30−33 = −3.
        assertEquals(-3.0, number("SELECT product_price_margin FROM product WHERE instance_id = 4"), 0);
        assertEquals(3.85, number("SELECT product_bom_value FROM product WHERE instance_id = 3"), 0);
        assertEquals(0.65, number("SELECT product_price_margin FROM product WHERE instance_id = 6"), 0);

        // A second run on the saved values finds nothing changed
        for (Map<String, Object> lRow : calculateBOM().executeAsValueList()) {
            // Each recomputed value matches the one saved by the first run, so no flag is set.
            assertEquals(false, lRow.get("product_value_dirty"));
            assertEquals(false, lRow.get("product_bom_value_dirty"));
            assertEquals(false, lRow.get("product_price_margin_dirty"));
        }
    }

    @Test
    public void scheduledRunOnlyWhenStatusIsOne() throws Exception {
        Operation lOperation = calculateBOM();
        // Status is 0 here, so the run returns no rows and writes nothing.
        lOperation.setParameter("checkStatus", "1");
        assertTrue(lOperation.executeAsValueList().isEmpty());
        assertEquals(0.0, number("SELECT product_value FROM product WHERE instance_id = 1"), 0);

        sql("UPDATE bom_calc_status SET status = 1");
        // The same operation object runs a second time, now with status 1, returns all 9 rows and
        // sets the status back to 0.
        assertEquals(9, lOperation.executeAsValueList().size());
        assertEquals(0.0, number("SELECT status FROM bom_calc_status"), 0);
    }

    @Test
    public void runningOrFailedStatusRefusesARun() throws Exception {
        // Both states give the same message, and neither run writes any product value.
        sql("UPDATE bom_calc_status SET status = 2");
        assertRefused();
        sql("UPDATE bom_calc_status SET status = 3");
        assertRefused();
        assertEquals(0.0, number("SELECT product_value FROM product WHERE instance_id = 1"), 0);
    }

    @Test
    public void loopFailsTheRunAndLeavesStatusFailed() throws Exception {
        // Bout → Frame closes the cycle Frame → Bout → Frame. The failure reaches the test as an
        // OperationException whose cause is a BOMCalculationException.
        sql("INSERT INTO prod_mat (product_id, mat_product_id, amount) VALUES (6, 3, 1)");
        try {
            calculateBOM().executeAsValueList();
            fail("loop not detected");
        } catch (OperationException e) {
            assertTrue(e.getCause() instanceof BOMCalculationException);
            assertTrue(e.getCause().getMessage().startsWith("loop detected for product"));
        }
        // The status stays 3, which the refusal test shows blocks any later run until it is reset.
        assertEquals(3.0, number("SELECT status FROM bom_calc_status"), 0);
    }

    @Test
    public void datasetListsAndHandsOutCalculateBOM() throws Exception {
        Dataset lDataset = new XamEngine().getDataset("BOM");
        assertEquals(List.of("CalculateBOM"), lDataset.listOperations());
        assertTrue(lDataset.getOperation("CalculateBOM") instanceof CalculateBOM);
        // Each lookup returns a new instance, and an unknown name returns null instead of
        // throwing.
        assertNotSame(lDataset.getOperation("CalculateBOM"), lDataset.getOperation("CalculateBOM"));
        assertNull(lDataset.getOperation("Unknown"));
    }

    @Test
    public void savingAProductTheDatabaseDoesNotHoldFails() throws Exception {
        Product lProduct = new Product();
        // The fixture holds only ids 1 to 6. The save failure arrives as a
        // BOMCalculationException, not wrapped in an OperationException.
        lProduct.setInstanceId(999);
        try {
            lProduct.save();
            fail("save of an unknown product passed");
        } catch (BOMCalculationException e) {
            assertEquals("Product not saved", e.getMessage());
        }
    }
}
