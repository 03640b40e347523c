package tech.quadatec.travelmatechina.Mappings;

/**
 * What a validated tour PIN yields: the tour (id), its shop and that shop's terms.
 * is_guest_allowed is 1 when the shop lets users in without an account.
 */
public class ShopData {
    private int id;
    private String pin;
    private int shop_id;
    private String shop_name;
    private int is_guest_allowed;
    private String terms_and_conditions;

    public int getId() { return id; }

    public String getPin() { return pin; }

    public int getShopId() { return shop_id; }

    public String getShopName() { return shop_name; }

    public int getIsGuestAllowed() { return is_guest_allowed; }

    public String getTermsAndConditions() { return terms_and_conditions; }
}
