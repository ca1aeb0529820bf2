package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment from the cashless account or by Google Pay: status "waiting_confirm", "success" or "failed".
 */
public class CashlessTransaction extends BaseTransaction {
}
