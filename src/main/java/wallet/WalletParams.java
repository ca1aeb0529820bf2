/*
 * Immutable value object carrying three Google Pay merchant identifiers, all fixed at
 * construction.
 */
package wallet;

/**
 * The merchant's Google Pay ids (plain data).
 */
public class WalletParams {
    private final String merchantId;
    private final String gatewayMerchantId;
    private final String gateway;

    /**
     * Stores each argument unchanged, without null checks.
     */
    public WalletParams(String merchantId, String gatewayMerchantId, String gateway) {
        this.merchantId = merchantId;
        this.gatewayMerchantId = gatewayMerchantId;
        this.gateway = gateway;
    }
}
