package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Tips paid by card for an order: status "waiting_confirm", "success" or "failed".
 */
public class TipsTransaction extends BaseTransaction {
}
