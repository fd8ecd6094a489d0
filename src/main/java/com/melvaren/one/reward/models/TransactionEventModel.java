/*
 * Wraps one transaction event read from a JSON object. The constructor lets the base class process
 * the same object first, then reads the timestamp and five required strings once, and the getters
 * only return the stored values, so the object does not change after construction.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class TransactionEventModel extends BaseResponseModel implements ITransactionEventModel {
  private long timestamp;
  private String sourceApp;
  private String source;
  private String amount;
  private String currency;
  private String transactionId;

  TransactionEventModel(JSONObject jsonTransaction) throws JSONException {
    super(jsonTransaction);
    // getLong throws JSONException when the key is absent or not numeric, so a bad timestamp stops
    // construction before any string is read.
    timestamp = jsonTransaction.getLong("timestamp");
    sourceApp = getMandatoryString(jsonTransaction, "sourceApp");
    source = getMandatoryString(jsonTransaction, "source");
    amount = getMandatoryString(jsonTransaction, "amount");
    currency = getMandatoryString(jsonTransaction, "currency");
    transactionId = getMandatoryString(jsonTransaction, "transactionId");
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getSourceApp() {
    return sourceApp;
  }

  @Override
  public String getSource() {
    return source;
  }

  @Override
  public String getAmount() {
    return amount;
  }

  @Override
  public String getCurrency() {
    return currency;
  }

  @Override
  public String getTransactionId() {
    return transactionId;
  }
}
