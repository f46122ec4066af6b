/*
 * Holds one row of the product table: article name and code, purchase, make, bom, small-material
 * and overall values, price and price margin, plus a list of component lines kept only in memory.
 * Three of these figures (product value, bom value, price margin) each have a second setter that
 * rounds to cents and raises a dirty flag when the rounded figure differs from the stored one, so
 * callers can pick out changed products. save() writes those three figures, keyed by instanceId,
 * through the XamEngine operation ProductSaveFinancial, whatever the flags say.
 */
package nl.veltetra.BoetechJobs.BOM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

@Entity
@Table(name = "product")
public class Product {
	/**
	 * Shared by all instances; only save() logs through it.
	 */
	private static Logger	log4j	= Log4jUtil.createLogger();
	
    /**
     * Primary key; save() passes it as instance_id to select the row whose financial figures are
     * written.
     */
    @Id
    @Column(name = "instance_id")
    private long     instanceId;
    
    @Column(name = "product_naam_nl")
    private String   productName;
    
    @Column(name = "product_art_code")
    private String   productArtCode;
    
    @Column(name = "product_in_price")
    private double   productInPrice;
	
	@Column(name = "product_make_cost")
    private double   productMakeCost;
	
    @Column(name = "product_bom_value")
    private double   productBomValue;
    
    @Column(name = "product_klein_mat")    
    private double   productKleinMat;
    
    @Column(name = "product_value")    
    private double   productValue;

    /**
     * Not mapped to a column, so the persistence provider never fills it; it starts as the empty
     * list made in the constructor, but setSamenstelling may replace it with null.
     */
    @Transient
    private List<ProductComposition> samenstelling;
    
    @Column(name = "product_price")
    private double   productPrice;
    
    @Column(name = "product_price_margin")
    private double   productPriceMargin;

    
    /**
     * Starts the component list empty, so callers can add lines without a null check.
     */
    public Product() {
        this.samenstelling = new ArrayList<ProductComposition>();
    }
    
    // DIRTY flags, in case a product's data has been changed and must be saved/upserted.
    @Transient
    private boolean  dirtyProductValue      = false;
    /**
     * Each dirty flag only goes from false to true; no method here sets one back, so a flag
     * reports any change since the object was created.
     */
    @Transient
    private boolean  dirtyProductBomValue   = false;
    @Transient
    private boolean  dirtyProductPriceMargin= false;


    
    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductArtCode() {
        return productArtCode;
    }

    public void setProductArtCode(String productArtCode) {
        this.productArtCode = productArtCode;
    }

    public double getProductInPrice() {
        return productInPrice;
    }

    public void setProductInPrice(double productInPrice) {
        this.productInPrice = productInPrice;
    }

    public double getProductMakeCost() {
        return productMakeCost;
    }

    public void setProductMakeCost(double productMakeCost) {
        this.productMakeCost = productMakeCost;
    }

    
    public double getProductBomValue() {
        return productBomValue;
    }

    public void setProductBomValue(double productBomValue) {
        this.productBomValue = productBomValue;
    }

    /**
     * Rounds with Math.round to two decimals before comparing, e.g. 12.3467 becomes 1234.67, then
     * 1235, then 12.35. A value that rounds to the stored one, such as 10.004 against 10.0, leaves
     * the flag as it was. The plain setter above neither rounds nor touches the flag.
     */
    public void setProductBomValueWithDirty(double productBomValue) {
        double roundedValue = Math.round(productBomValue * 100.0) / 100.0;
        if (roundedValue != this.productBomValue) {
            this.dirtyProductBomValue = true;
        }
        this.productBomValue = roundedValue;
    }

    
    public double getProductKleinMat() {
        return productKleinMat;
    }

    public void setProductKleinMat(double productKleinMat) {
        this.productKleinMat = productKleinMat;
    }
 
    public double getProductValue() {
        return productValue;
    }

    
    public void setProductValue(double productValue) {
        this.productValue = productValue;
    }
    
    /**
     * Same rounding and flag rule as setProductBomValueWithDirty, applied to productValue and
     * dirtyProductValue.
     */
    public void setProductValueWithDirty(double productValue) {
        double roundedValue = Math.round(productValue * 100.0) / 100.0;
        if (roundedValue != this.productValue) {
            this.dirtyProductValue = true;
        }
        this.productValue = roundedValue;
        
    }
    
    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public double getProductPriceMargin() {
        return productPriceMargin;
    }

    public void setProductPriceMargin(double productPriceMargin) {
        this.productPriceMargin = productPriceMargin;
    }

    /**
     * Same rounding and flag rule again, applied to productPriceMargin and
     * dirtyProductPriceMargin.
     */
    public void setProductPriceMarginSetDirty(double productPriceMargin) {
        double roundedValue = Math.round(productPriceMargin * 100.0) / 100.0;
        if (roundedValue != this.productPriceMargin) {
            this.dirtyProductPriceMargin = true;
        }
        this.productPriceMargin = roundedValue;
    }

    
    public List<ProductComposition> getSamenstelling() {
        return samenstelling;
    }

    /**
     * Stores the given reference as is, including null, which toString then prints as null.
     */
    public void setSamenstelling(List<ProductComposition> samenstelling) {
        this.samenstelling = samenstelling;
    }

    
    
    public boolean isDirtyProductValue() {
        return dirtyProductValue;
    }
    public boolean isDirtyProductBomValue() {
        return dirtyProductBomValue;
    }
    public boolean isDirtyProductPriceMargin() {
        return dirtyProductPriceMargin;
    }
        


    
    @Override
    public String toString() {
        // Names only the component count, so a product that appears among its own components
        // (a loop in the bom) can still be printed.
        return "Product ["  + "instanceId="+instanceId +
                             ", productName=" + productName + 
                             ", productArtCode="+ productArtCode + 
                             ", productInPrice=" + productInPrice +
                             ", productMakeCost=" + productMakeCost +
                             ", productBomValue=" + productBomValue + 
                             ", productKleinMat=" + productKleinMat + 
                             ", productValue=" + productValue +
                             ", samenstelling=" + (samenstelling == null ? null : samenstelling.size()) + 
                             ", productPrice="  + productPrice + 
                             ", productPriceMargin=" + productPriceMargin + 
                             ", dirtyProductValue=" + dirtyProductValue + 
                             ", dirtyProductBomValue=" + dirtyProductBomValue + 
                             ", dirtyProductPriceMargin=" + dirtyProductPriceMargin + 
                              "]";
    }
    
    
    
	/**
	 * Sends the current product value, bom value and price margin to the ProductSaveFinancial
	 * operation of the Product dataset. A result with at least one row counts as saved; an empty
	 * result raises BOMCalculationException. Any dataset, operation or SQL error is logged and
	 * rethrown as BOMCalculationException with the same message, whichever step failed.
	 */
	public void save() throws BOMCalculationException {
		XamEngine  lXE = new XamEngine();
		
		try {
			Dataset lDS= lXE.getDataset("Product");
			Operation lOP = lDS.getOperation("ProductSaveFinancial");
			lOP.setParameter("instance_id",instanceId);
			lOP.setParameter("product_value", productValue);
			lOP.setParameter("product_bom_value", productBomValue);
			lOP.setParameter("product_price_margin", productPriceMargin);
			
			// Only the presence of a first row is checked, not its content.
			ResultSet lRS = lOP.executeAsResultset();
			boolean lSaved = lRS.next();
			lRS.close();
			lOP.close();
			if(!lSaved) {
				throw new BOMCalculationException("Product not saved");
			}
			
		} catch (DatasetException | OperationException | SQLException e) {
			String msg = "Product dataset not found";
			log4j.error(msg,e);
			throw new BOMCalculationException(msg,e);
		} 
		
		
	}
}
