package com.fennolor.ap_sp_oximeter;

import com.fennolor.base.BaseProtocol;

/**
 * Frame check of the AP/SP family: its frames are the common AA 55 id len type payload CRC
 * layout of BaseProtocol, unchanged.
 */
public class Verifier extends BaseProtocol {
}
