/*
 * Recalculates bill-of-materials costs for every product reachable from the roots returned by the
 * Product dataset's RootProducts operation, saves changed values and reports the result as a flat,
 * indented tree. calculate loads the roots and walks each root's composition with an explicit
 * stack, so a product is valued only after all its children. Composition rows are fetched on
 * demand. Every product met goes into one shared list, so a subassembly used in several places is
 * one object and is valued once. The status row read and written here is used by CalculateBOM to
 * guard a run.
 */
package nl.veltetra.BoetechJobs.BOM;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.dataset.jdbc.ListGeneric;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BOMCalculator extends JdbcBase {
    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";
    private static Logger log4j = Log4jUtil.createLogger();
    private static ProcessLogger iProcessLogger = ProcessLogManager.getLogger(BOMCalculator.class);

    /**
     * Engine handle, used only in the constructor to look up the Product dataset.
     */
    private XamEngine iXE = null;
    /**
     * Product dataset whose named operations supply the roots, the composition rows and the status
     * row; a failed lookup aborts construction, so it is set on any built instance.
     */
    private Dataset iProductDS = null;

    // list of products found/handled during the calculation
    private List<Product> iProductList = null;
    // current root product list (calculation starts with the root)
    private List<Product> iRootProductList = null;

    // list of calculated products
    private List<Product> iCalculatedProductList = null;

    /**
     * A missing Product dataset becomes an unchecked exception, so no half-built calculator is
     * returned. The JDBC pool is initialised from the xam.jdbcPoolName configuration entry, and
     * the three product lists start empty, so a fresh instance knows no products.
     */
    public BOMCalculator() {
        iXE = new XamEngine();
        try {
            iProductDS = iXE.getDataset("Product");
        } catch (DatasetException e) {
            log4j.error("DatasetException: " + e.getMessage());
            throw new RuntimeException(e);
        }
        String ldefaultPoolName = ConfigurationProperties.get().get("xam.jdbcPoolName");
        if(log4j.isDebugEnabled()){
            log4j.debug("defaultJdbcConnectionName: " + ldefaultPoolName);
        }
        initPool(ldefaultPoolName);
        iProductList = new ArrayList<>();
        iRootProductList = new ArrayList<>();
        iCalculatedProductList = new ArrayList<>();
    }

    /**
     * Writes the run status through the setBomCalcStatus operation; an OperationException is only
     * logged, so the caller gets no sign that the write failed.
     */
    public void setBomCalcStatus(Integer status) {
        try {
            Operation lOperation;
            lOperation = iProductDS.getOperation("setBomCalcStatus");
            lOperation.setParameter("status", status);
            lOperation.executeAsValueMap();
            lOperation.close();
        } catch (OperationException e) {
            log4j.error("OperationException: " + e.getMessage());
        }
    }

    /**
     * Reads the status column of the first row returned by the getBomCalcStatus operation. An
     * empty result and any operation or SQL error both give 0, so a failed read looks the same as
     * an idle status.
     */
    public int getBomCalcStatus() {
        try {
            Operation lOperation;
            lOperation = iProductDS.getOperation("getBomCalcStatus");
            // The result set is closed before the finally block closes the operation, on every
            // exit including the early return.
            try (ResultSet lResultSet = lOperation.executeAsResultset()) {
                if (!lResultSet.next()) {
                    return 0;
                }
                return lResultSet.getInt("status");
            } finally {
                lOperation.close();
            }
        } catch (OperationException | SQLException e) {
            log4j.error("OperationException: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Runs the whole calculation and saves the results. It throws when the roots or a composition
     * cannot be loaded, when a composition row is reached again through its own descendants, or
     * when the number of valued products at the end differs from the number of products found.
     */
    public void calculate() throws BOMCalculationException {
        iProcessLogger.start("get root products");
        getRootProductList();
        iProcessLogger.complete("get root products");

        // Stack-based walk through the bom structure of each root product
        for (Product lProduct : iRootProductList) {
            // The stack and the row set are fresh for each root. Products valued under an earlier
            // root stay in iCalculatedProductList and are popped at once when met again.
            Deque<Product> lStack = new ArrayDeque<>();
            // Holds the SAMENSTELLING_ID of each composition row pushed while walking this root;
            // it is keyed by composition row, not by product.
            Set<Long> inStack = new HashSet<>();

            // With an empty stack, add and push both place the root on top, so peek returns it
            // first.
            lStack.add(lProduct);
            while (!lStack.isEmpty()) {
                // peek, not pop: a product stays on the stack until every child is valued, so it
                // is revisited after its children and only popped then.
                Product currentProduct = lStack.peek();
                log4j.info("--------------------------------------------------------------------------------------");
                log4j.info("calculate BOM for product " + currentProduct.getProductArtCode() + " - " + currentProduct.getProductName() + " depth " + lStack.size());
                // create string of stack content
                String stackPath = "";
                // Iterating from the top while prepending gives the path with the root first: top
                // C over B over root A yields "A / B / C / ".
                for (Product pc : lStack) {
                    stackPath = pc.getProductArtCode() + " / " + stackPath;
                }
                log4j.info("stack path: " + stackPath);
                // contains uses Product.equals; because every child is taken from the shared
                // iProductList, the same product is the same object wherever it appears.
                if (iCalculatedProductList.contains(currentProduct)) {
                    // if already calculated, no need to process further
                    lStack.pop();
                } else {
                    boolean allChildrenProcessed = true;
                    // The composition is queried again on each visit while the product is not yet
                    // valued, so a product with pending children is fetched before and again after
                    // its children are done; the latest list replaces the earlier one.
                    currentProduct.setSamenstelling(getProductComposition(currentProduct));
                    for (ProductComposition lpc : currentProduct.getSamenstelling()) {
                        if (!iCalculatedProductList.contains(lpc.getProduct())) {
                            // A child that is not yet valued, and whose row was already pushed in
                            // this walk, has been reached through its own descendants. For
                            // example, A to B to A fails when A's row to B comes up again. The
                            // error message carries the stack dump and the path.
                            if(inStack.contains(lpc.getSamenstellingId())) {
                                throw new BOMCalculationException("loop detected for product " + lpc.getProduct().getProductArtCode() + " - " + lpc.getProduct().getProductName() + "[" + lpc.getProduct().getInstanceId() + "]" + " stack: " + getStackContent(lStack) + " path: " + stackPath);
                            }
                            // Pushing puts the child on top, so it is handled before its parent is
                            // peeked again. Its row id is recorded so that a return to the same
                            // row is caught above.
                            lStack.push(lpc.getProduct()); // add children to stack for processing
                            allChildrenProcessed = false;
                            inStack.add(lpc.getSamenstellingId());
                        } else {
                            // child already calculated
                            calculateBOMValue(lpc.getProduct());
                        }
                    }
                    // True only when every child was already valued on this visit. This includes a
                    // product with no composition rows, which becomes a leaf with a BOM value of
                    // 0.
                    if (allChildrenProcessed) {
                        log4j.debug("all children processed, calculating BOM value for product " + currentProduct.getProductArtCode() + " - " + currentProduct.getProductName());
                        // all children processed, calculate this product's BOM value
                        lStack.pop();
                        inStack.remove(currentProduct);
                        if (!iCalculatedProductList.contains(currentProduct)) {
                            calculateBOMValue(currentProduct);
                        } else {
                            log4j.debug("product already calculated, not calculating BOM value for product " + currentProduct.getProductArtCode() + " - " + currentProduct.getProductName());
                        }

                    } else {
                        log4j.debug("not all children processed, not calculating BOM value for product " + currentProduct.getProductArtCode() + " - " + currentProduct.getProductName());
                    }
                }
            }
        }

        // Only products flagged as having a changed value, BOM value or margin are written back.
        // This happens before the count check below, so changes are already saved when that check
        // throws.
        for (Product lProduct : iProductList) {
            if (lProduct.isDirtyProductValue() || lProduct.isDirtyProductBomValue() || lProduct.isDirtyProductPriceMargin()) {
                log4j.debug("Dirty product: " + lProduct.getInstanceId() + " - " + lProduct.getProductArtCode() + " - " + lProduct.getProductName() + " value: " + lProduct.getProductValue() + " bomValue: " + lProduct.getProductBomValue());
                lProduct.save();
            }
        }

        // check if all products are calculated
        if (iCalculatedProductList.size() != iProductList.size()) {
            throw new BOMCalculationException("Not all products calculated. Product count: " + iProductList.size() + " Calculated product count: " + iCalculatedProductList.size());
        }
    }

    /**
     * Calculate the bom value of the product as sumproduct of child product values * amount
     * Calculate product value as in price + make cost + klein mat + bom value
     * Set product price margin to product price - product value
     *
     * @param lproduct product to calculate the bom value for
     */
    private void calculateBOMValue(Product lproduct) {
        // The guard values a product and adds it to iCalculatedProductList at most once per run,
        // which the final count check in calculate relies on.
        if(iCalculatedProductList.contains(lproduct)) {
            log4j.debug("product already calculated, not calculating BOM value for product " + lproduct.getProductArtCode() + " - " + lproduct.getProductName());
            return;
        }

        iProcessLogger.start("calculate BOM value for product [id " + lproduct.getInstanceId() + "] " + lproduct.getProductArtCode() + " - " + lproduct.getProductName());
        // Children must already hold final values, which the stack order in calculate ensures.
        // Example: children valued 10 with amount 2 and 5 with amount 3 give a BOM value of 35;
        // with in price 20, make cost 5 and klein mat 1 the product value is 61, and a price of 80
        // leaves a margin of 19.
        Double lvalue = 0.0;
        for(ProductComposition lpc : lproduct.getSamenstelling()) {
            lvalue += (lpc.getProduct().getProductValue() * lpc.getAmount());
        }
        lproduct.setProductBomValueWithDirty(lvalue);
        log4j.debug("productBomValue: " + lproduct.getProductBomValue());

        // Reads back the BOM value just set, so this line must follow that setter.
        lvalue = lproduct.getProductInPrice() + lproduct.getProductMakeCost() + lproduct.getProductKleinMat() + lproduct.getProductBomValue();
        lproduct.setProductValueWithDirty(lvalue);
        log4j.debug("productValue: " + lproduct.getProductValue());

        // Uses the product value set just above, so the margin reflects this run's value.
        lproduct.setProductPriceMarginSetDirty(lproduct.getProductPrice() - lproduct.getProductValue());
        log4j.debug("productPriceMargin: " + lproduct.getProductPriceMargin());
        // The product is marked as valued only after all three setters, so parents and calculate
        // treat its values as final from here on.
        iCalculatedProductList.add(lproduct);
        iProcessLogger.complete("calculate BOM value for product " + lproduct.getProductArtCode() + " - " + lproduct.getProductName());
    }


    /**
     * get the composition for a product
     *
     * @param lproduct product to get composition for
     * @return list of product composition
     * @throws BOMCalculationException when an error occurs
     */
    private List<ProductComposition> getProductComposition(Product lproduct) throws BOMCalculationException {
        iProcessLogger.start("get product composition for product [id " + lproduct.getInstanceId() + "] " + lproduct.getProductArtCode() + " - " + lproduct.getProductName());
        List<ProductComposition> lpcList = new ArrayList<>();
        try {
            // Each row is one composition line of the given product: the child's product columns,
            // its quantity in AMOUNT and the row's own SAMENSTELLING_ID.
            Operation lOperation = iProductDS.getOperation("ProductComposition");
            lOperation.setParameter("instance_id", lproduct.getInstanceId());
            ResultSet lResultSet = lOperation.executeAsResultset();
            while (lResultSet.next()) {
                long lInstanceId = lResultSet.getLong("INSTANCE_ID");
                long lSamenstellingId = lResultSet.getLong("SAMENSTELLING_ID");
                // Finds the child by instance id in the shared list with a linear scan. A product
                // used under several parents is therefore one object, carrying one set of values
                // and one valued state.
                Product lFoundProduct = iProductList.stream()
                        .filter(p -> p.getInstanceId() == lInstanceId)
                        .findFirst()
                        .orElse(null);
                // First sighting: the child is built from the row's stored values and appended to
                // iProductList, which also makes it count in the final check in calculate.
                if (lFoundProduct == null) {
                    log4j.debug("Product not found in list: " + lInstanceId);
                    lFoundProduct = new Product();
                    lFoundProduct.setInstanceId(lResultSet.getLong("INSTANCE_ID"));
                    lFoundProduct.setProductName(lResultSet.getString("PRODUCT_NAAM_NL"));
                    lFoundProduct.setProductArtCode(lResultSet.getString("PRODUCT_ART_CODE"));

                    // The preferred supplier is read only for debug logging and does not affect
                    // the calculation.
                    String preferredSupplierId = lResultSet.getString("PREFERRED_SUPPLIER_ID");
                    if (preferredSupplierId != null && !preferredSupplierId.isEmpty()) {
                        if(log4j.isDebugEnabled()) {
                            String supplierName = lResultSet.getString("PREFERRED_SUPPLIER_NAME");
                            log4j.debug("Product " + lFoundProduct.getProductArtCode() + " has preferred supplier " + supplierName);
                        }
                    }

                    lFoundProduct.setProductInPrice(lResultSet.getDouble("PRODUCT_IN_PRICE"));
                    lFoundProduct.setProductMakeCost(lResultSet.getDouble("PRODUCT_MAKE_COST"));
                    lFoundProduct.setProductBomValue(lResultSet.getDouble("PRODUCT_BOM_VALUE"));
                    lFoundProduct.setProductKleinMat(lResultSet.getDouble("PRODUCT_KLEIN_MAT"));
                    lFoundProduct.setProductValue(lResultSet.getDouble("PRODUCT_VALUE"));

                    lFoundProduct.setProductPrice(lResultSet.getDouble("PRODUCT_PRICE"));
                    lFoundProduct.setProductPriceMargin(lResultSet.getDouble("PRODUCT_PRICE_MARGIN"));
                    iProductList.add(lFoundProduct);
                } else {
                    log4j.debug("Product found in list: " + lFoundProduct);
                }
                // The composition line pairs the shared product object with this parent's
                // quantity; the same child under two parents gets two lines, each with its own
                // amount.
                ProductComposition lpc = new ProductComposition(lFoundProduct, lResultSet.getDouble("AMOUNT"), lSamenstellingId);
                lpcList.add(lpc);
            }
            lResultSet.close();
            lOperation.close();
        } catch (OperationException | SQLException e) {
            String messString = "Error in getProductComposition: " + e.getMessage();
            log4j.error(messString, e);
            throw new BOMCalculationException(messString, e);
        }
        iProcessLogger.complete("get product composition for product " + lproduct.getProductArtCode() + " - " + lproduct.getProductName());
        return lpcList;
    }

    /**
     * Loads the roots through the RootProducts operation, keeps them as iRootProductList and
     * appends them to iProductList, so they are counted and saved like any child. Returns
     * iProductList, not just the roots. A null result or an operation error becomes a
     * BOMCalculationException.
     */
    public List<Product> getRootProductList() throws BOMCalculationException {
        try {
            Operation rootProducts;
            rootProducts = iProductDS.getOperation("RootProducts");

            ListGeneric<Product> rootProductsList = new ListGeneric<Product>(rootProducts) {
            };
            iRootProductList = rootProductsList.execute();
            rootProducts.close();
            if(iRootProductList == null){
                String message = "Error in getRootProductList: iRootProductList is null";
                log4j.error(message);
                throw new BOMCalculationException(message);
            }
            iProductList.addAll(iRootProductList);
        } catch (OperationException e) {
            String message = "Error in getRootProductList: " + e.getMessage();
            log4j.error(message, e);
            throw new BOMCalculationException(message, e);
        }
        return iProductList;
    }

    /**
     * Flattens each root's tree depth-first, in root order, with every parent before its children.
     * A shared product appears once for each place it is used. The rows reflect the compositions
     * set by calculate; before calculate the root list is empty, and so is the result.
     */
    public List<Map<String, Object>> getCalculatedProductList() {
        List<Map<String, Object>> lList = new ArrayList<>();

        for (Product lproduct : iRootProductList) {
            fillProductList(lproduct, lList, null, 0);
        }
        return lList;
    }

    /**
     * Adds one row for lproduct, then recurses into its children one level deeper; aantal is the
     * quantity under the parent and is null for a root row.
     */
    private void fillProductList(Product lproduct, List<Map<String, Object>> lList, Double aantal, int lLevel) {
        Map<String, Object> lMap = new LinkedHashMap<>();
        lMap.put("product_id", lproduct.getInstanceId() );
        // Four spaces per level indent the name, so a level 2 child shows eight leading spaces.
        lMap.put("product_name", StringUtils.repeat("    ", lLevel) + lproduct.getProductName());
        lMap.put("level", lLevel );
        lMap.put("product_art_code", lproduct.getProductArtCode() );
        lMap.put("aantal", aantal );
        // Money fields are rounded half up to two decimals via BigDecimal.valueOf, which uses the
        // double's shortest decimal form, so 2.345 becomes 2.35.
        lMap.put("product_in_price", BigDecimal.valueOf(lproduct.getProductInPrice()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_make_cost", BigDecimal.valueOf(lproduct.getProductMakeCost()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_bom_value", BigDecimal.valueOf(lproduct.getProductBomValue()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_bom_value_dirty", lproduct.isDirtyProductBomValue() );
        lMap.put("product_klein_mat", BigDecimal.valueOf(lproduct.getProductKleinMat()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_value", BigDecimal.valueOf(lproduct.getProductValue()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_value_dirty", lproduct.isDirtyProductValue());
        // A child's total is its quantity times its unit value, for example 3 of a product valued
        // 12.5 gives 37.5; a root has no quantity and shows its own value.
        if(aantal != null) {
            lMap.put("total_projduct_value", BigDecimal.valueOf(aantal * lproduct.getProductValue()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        } else {
            lMap.put("total_projduct_value", BigDecimal.valueOf(lproduct.getProductValue()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
        lMap.put("product_price", BigDecimal.valueOf(lproduct.getProductPrice()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_price_margin", BigDecimal.valueOf(lproduct.getProductPriceMargin()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        lMap.put("product_price_margin_dirty", lproduct.isDirtyProductPriceMargin());
        lList.add(lMap);

        for(ProductComposition lpc: lproduct.getSamenstelling() ) {
            fillProductList(lpc.getProduct(), lList, lpc.getAmount(), lLevel + 1);
        }
    }

    /**
     * Lists the stack from top to bottom, one product per line, for the loop error message.
     */
    private String getStackContent(Deque<Product> lStack) {
        StringBuilder sb = new StringBuilder();
        sb.append("stack size: ").append(lStack.size()).append("\n");
        sb.append("\n");
        for (Product lproduct : lStack) {
            sb.append("- ");
            sb.append(lproduct.getInstanceId()).append(" - ");
            sb.append(lproduct.getProductArtCode()).append(" - ");
            sb.append(lproduct.getProductName()).append("\n");
        }
        return sb.toString();
    }
}
