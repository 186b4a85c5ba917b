/*
 * Builds a compact JWT with fixed subject, issuer and audience claims, signed with HMAC-SHA256
 * over the bytes of a constant key.
 */
package com.galnovex.einvoice.utils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class JwtSignUtils
{
    private static final String PIAOEDA = "piaoeda";
    private static final String INNER_KEY = "<jwt-signing-key>";
    private static final String GALNOVEX_EINVOICE = "acme einvoice";
    
    /**
     * jwt签名
     */
    public static String signJwt(){
        // No expiry or issued-at claim is set, so every call produces the same token.
        return Jwts.builder()
                .setSubject(PIAOEDA)
                .setIssuer(GALNOVEX_EINVOICE)
                .setAudience(PIAOEDA)
                .signWith(SignatureAlgorithm.HS256,INNER_KEY.getBytes())
                .compact();
    }
}
