/*
 * One line of a product's composition, mapped to the prod_mat table: a linked product, the amount
 * of it, and the line's own key.
 */
package nl.veltetra.BoetechJobs.BOM;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "prod_mat")
public class ProductComposition {

    /**
     * Loaded by joining on the mat_product_id column.
     */
    @ManyToOne
    @JoinColumn(name = "mat_product_id")
    private Product product;
    private Double  amount;
    @Id
    @Column(name = "samenstelling_id")
    private Long    samenstellingId;

    /**
     * For the persistence provider, which creates the instance before it fills the fields.
     */
    public ProductComposition() {
    }

    public ProductComposition(Product product, Double amount, Long samenstellingId) {
        this.product         = product;
        this.amount          = amount;
        this.samenstellingId = samenstellingId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Long getSamenstellingId() {
        return samenstellingId;
    }

    public void setSamenstellingId(Long samenstellingId) {
        this.samenstellingId = samenstellingId;
    }

    
    @Override
    public String toString() {
        // Prints the linked product in full; this stays finite because Product.toString shows only
        // its component count.
        return "ProductComposition [product=" + product + ", amount=" + amount + "]";
    }
}
