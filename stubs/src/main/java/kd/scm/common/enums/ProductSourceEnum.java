package kd.scm.common.enums;

/**
 * Stand-in for the scm product source codes, compared with mal_order.platform; the JD source has
 * the same code as the JD e-commerce platform (EcPlatformEnum.ECPLATFORM_JD).
 */
public enum ProductSourceEnum {
    PRODUCTSOURCE_JD("jd");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
