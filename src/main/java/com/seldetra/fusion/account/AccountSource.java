package com.seldetra.fusion.account;

import java.util.List;

/** Where the pods a licence may sign on to with a certificate come from. */
public interface AccountSource {

    /** The accounts the licence token is entitled to. */
    List<FusionAccount> fetch(String token) throws Exception;
}
