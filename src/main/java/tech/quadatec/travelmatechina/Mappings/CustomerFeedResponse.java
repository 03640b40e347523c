/*
 * Everything sits one level down, inside data, so callers go through getData() before reaching the
 * shop or any of its lists.
 */
package tech.quadatec.travelmatechina.Mappings;

import java.util.List;

import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.Models.Shop;

/**
 * A shop with everything it offers, and its ACL.
 */
public class CustomerFeedResponse {
    private Data data;

    public Data getData() { return data; }

    public static class Data {
        private Shop shop;
        private List<Service> service;
        private List<Promotion> promotions;
        private List<Partner> partners;
        private List<Event> events;
        /**
         * A list in the answer; each ACLData holds the documents right.
         */
        private List<ACLData> acl;

        public Shop getShop() { return shop; }

        public List<Service> getService() { return service; }

        public List<Promotion> getPromotions() { return promotions; }

        public List<Partner> getPartners() { return partners; }

        public List<Event> getEvents() { return events; }

        public List<ACLData> getACL() { return acl; }
    }
}
