/*
 * Checks that Product's WithDirty and SetDirty setters round to cents, and set a dirty flag only
 * when the rounded value differs from the one held.
 */
package nl.veltetra.BoetechJobs.BOM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProductTest {

    @Test
    public void valuesAreRoundedToCentsAndOnlyAChangeMarksDirty() {
        // The plain setters give the starting values, and the later assertFalse shows that they
        // set no flag.
        Product lProduct = new Product();
        lProduct.setProductValue(12.34);
        lProduct.setProductBomValue(12.35);
        lProduct.setProductPriceMargin(1.00);

        // 12.3449 is expected to give 12.34 and 12.345 to give 12.35, equal to the values held, so
        // no flag is set.
        lProduct.setProductValueWithDirty(12.3449);
        lProduct.setProductBomValueWithDirty(12.345);
        lProduct.setProductPriceMarginSetDirty(1.004);
        assertEquals(12.34, lProduct.getProductValue(), 0);
        assertEquals(12.35, lProduct.getProductBomValue(), 0);
        assertEquals(1.00, lProduct.getProductPriceMargin(), 0);
        assertFalse(lProduct.isDirtyProductValue() || lProduct.isDirtyProductBomValue() || lProduct.isDirtyProductPriceMargin());

        // 12.336 rounds to the 12.34 already held, so it stays clean. 0 differs from 12.35, and
        // −1.004 rounds to −1.00, which differs from 1.00.
        lProduct.setProductValueWithDirty(12.336);
        lProduct.setProductBomValueWithDirty(0);
        lProduct.setProductPriceMarginSetDirty(-1.004);
        assertEquals(12.34, lProduct.getProductValue(), 0);
        assertEquals(-1.0, lProduct.getProductPriceMargin(), 0);
        assertFalse(lProduct.isDirtyProductValue());
        assertTrue(lProduct.isDirtyProductBomValue());
        assertTrue(lProduct.isDirtyProductPriceMargin());

        // A dirty flag, once set, stays set
        lProduct.setProductBomValueWithDirty(0);
        assertTrue(lProduct.isDirtyProductBomValue());
    }
}
