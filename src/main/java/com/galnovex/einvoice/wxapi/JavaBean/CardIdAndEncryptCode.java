/*
 * Mutable holder that pairs a card id with an encrypt code and returns both unchanged.
 */
package com.galnovex.einvoice.wxapi.JavaBean;

public class CardIdAndEncryptCode {
            /**
             * Fields are package-private, so code in this package can skip the accessors.
             */
            String cardId;
            String encrypt_code;

            public String getCardId() {
                return cardId;
            }

            public void setCardId(String cardId) {
                this.cardId = cardId;
            }

            public String getEncrypt_code() {
                return encrypt_code;
            }

            public void setEncrypt_code(String encrypt_code) {
                this.encrypt_code = encrypt_code;
            }

            /**
             * This is the only constructor, so both values must be passed, and nulls are kept as
             * given.
             */
            public CardIdAndEncryptCode(String cardId, String encrypt_code) {
                this.cardId = cardId;
                this.encrypt_code = encrypt_code;
            }
}
