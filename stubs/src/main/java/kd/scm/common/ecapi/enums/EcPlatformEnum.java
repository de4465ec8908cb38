package kd.scm.common.ecapi.enums;

/**
 * Stand-in for the e-commerce platform codes: the values of mal_order.platform and of an
 * e-commerce "source" (the mal_ecplatform rows are keyed by them).
 */
public enum EcPlatformEnum {
    ECPLATFORM_SELF("self"),
    ECPLATFORM_CG("cg"),
    ECPLATFORM_SUNING("suning"),
    ECPLATFORM_JDPRO("jdpro"),
    ECPLATFORM_JD("jd");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
