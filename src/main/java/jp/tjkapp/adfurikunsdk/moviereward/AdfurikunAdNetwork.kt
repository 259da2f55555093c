/*
 * Translates a string ad network key into an AdNetwork value with a single when expression in the
 * companion object, so it can be called without an instance. Keys are compared as whole strings
 * against fixed lists, and each list resolves to one enum constant. Any key not listed falls back
 * to a prefix test that yields JS_TAG, and everything else yields null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunAdNetwork {

    companion object {
        /**
         * Matching is exact and case-sensitive with no trimming, so "6019" gives ADMOB while "6019
         * " misses every list, fails the prefix test and returns null.
         */
        fun getAdNetworkFromKey(adNetworkKey: String): AdNetwork? {
            // Branches are tried top to bottom and the first match wins, which is why explicitly
            // listed keys take priority over the prefix fallback below.
            return when (adNetworkKey) {
                "6019" -> AdNetwork.ADMOB

                "6220" -> AdNetwork.ADMOB_FOR_MCM
                "6060" -> AdNetwork.GAM

                "6010",
                "6180",
                "6181",
                "6182",
                "6183",
                "6184",
                -> AdNetwork.AMOAD

                //START BID
                "7500",
                -> AdNetwork.RTB_PANGLE

                "7501",
                -> AdNetwork.RTB_UNITY_ADS
                //END BID

                "6000",
                "6011",
                "6012",
                "6013",
                "6014",
                "6015",
                "6210",
                "6211",
                "6212",
                "6213",
                -> AdNetwork.APPLOVIN

                "6110",
                "6111",
                "6112",
                "6113",
                "6114",
                "6115",
                "6116",
                "6117",
                "6118",
                "6119",
                -> AdNetwork.IRONSOURCE

                "6004",
                "6100",
                "6101",
                "6102",
                "6103",
                "6104",
                -> AdNetwork.MAIO

                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125",
                "6126",
                "6127",
                "6128",
                "6129",
                -> AdNetwork.MINTEGRAL

                "6001",
                "6030",
                "6031",
                "6032",
                "6033",
                "6034",
                "6035",
                "6036",
                "6037",
                "6038",
                -> AdNetwork.UNITY_ADS

                "6140",
                "6141",
                "6142",
                "6143",
                "6144",
                "6145",
                "6146",
                "6147",
                "6148",
                "6149",
                -> AdNetwork.FYBER

                //START INMOBI
                "1003",
                "6190",
                "6191",
                "6192",
                "6193",
                "6194",
                "6195",
                "6196",
                "6197",
                "6198",
                "6199",
                -> AdNetwork.INMOBI
                //END INMOBI

                // START OF FIVE
                "6008",
                "6070",
                "6071",
                "6072",
                "6073",
                "6074",
                "6075",
                "6076",
                "6077",
                "6078",
                "6079",
                "6997",
                "6018"
                -> AdNetwork.FIVE
                // END OF FIVE

                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094",
                "6095",
                "6096",
                "6097",
                "6098",
                -> AdNetwork.PANGLE

                "6200",
                "6201",
                "6202",
                "6203",
                "6204",
                "6205",
                "6206",
                "6207",
                "6208",
                -> AdNetwork.VUNGLE

                "6006",
                -> AdNetwork.VUNGLE

                else -> {
                    // Other JsTag keys are matched by prefix
                    if (adNetworkKey.startsWith("8") || adNetworkKey.startsWith("1")) {
                        // Reached only after every explicit key misses: "1234" and "8000" give
                        // JS_TAG, but "1003" gives INMOBI because its explicit branch comes first.
                        AdNetwork.JS_TAG
                    } else {
                        // Any other unlisted key, such as "6999" or "9000", and the empty string
                        // end up here, so callers must handle a null result.
                        null
                    }
                }
            }
        }
    }

    /**
     * Ad networks that an ad network key maps to.
     */
    enum class AdNetwork {
        APPLOVIN,
        UNITY_ADS,
        MAIO,
        /**
         * Reached from two branches, the "6200" to "6208" run and the separate "6006" key.
         */
        VUNGLE,
        /**
         * Besides the "6070" to "6079" run, "6008", "6997" and "6018" also map here.
         */
        FIVE,
        AMOAD,
        PANGLE,
        FIVE_CUSTOM,
        ADMOB,
        GAM,
        IRONSOURCE,
        MINTEGRAL,
        FYBER,
        INMOBI,
        /**
         * The only constant chosen by prefix rather than by an exact key list.
         */
        JS_TAG,
        ADMOB_FOR_MCM,
        /**
         * The bid constants each have a single key, "7501" here and "7500" for RTB_PANGLE,
         * distinct from the UNITY_ADS and PANGLE keys.
         */
        RTB_UNITY_ADS,
        RTB_PANGLE,
    }
}
