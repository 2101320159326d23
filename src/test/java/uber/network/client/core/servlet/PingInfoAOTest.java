/*
 * Checks that a PingInfoAO built from an HttpServletInfo survives a JAXB round trip. ShopInfo
 * supplies fixed application values and serves as its own Version, so one object answers both the
 * info and the version queries. roundTrip marshals the ping and checks the raw root element's name
 * and its service-mode and host attributes. It then unmarshals the same XML, compares the fields
 * one by one and returns the copy for more checks. The single test expects a ping built only from
 * servlet info to carry service mode UNDEFINED and the canonical name of the info class as its
 * implementation.
 */
package uber.network.client.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import uber.core.servlet.HttpServletInfo;
import uber.prime.types.BuildNumber;
import uber.prime.types.XmlContent;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.jaxb.JAXBUtil;

class PingInfoAOTest {

    /** The application a servlet reports in its ping. */
    static class ShopInfo implements HttpServletInfo, HttpServletInfo.Version {
        @Override
        public String getAppDescription() {
            return "Sells lamps";
        }

        @Override
        public String getAppName() {
            return "shop";
        }

        @Override
        public String getAppTitle() {
            return "Shop";
        }

        @Override
        public Version getVersion() {
            // Returning this lets ShopInfo serve both interfaces, so the application id, build and
            // deployment values below also reach the ping.
            return this;
        }

        @Override
        public String getApplicationId() {
            return "shop-app";
        }

        @Override
        public String getBuildDate() {
            return "2024-03-01T10:00:00Z";
        }

        @Override
        public BuildNumber getBuildNumber() {
            return BuildNumber.VERSION_ZERO;
        }

        @Override
        public String getDeploymentName() {
            return "blue";
        }
    }

    /** Writes the ping, checks the attributes StorkPingTool reads, and reads it back. */
    private static PingInfoAO roundTrip(final PingInfoAO ping, final String serviceMode) throws Exception {
        // The XML is parsed on its own, apart from unmarshalling, so the attribute names actually
        // written are checked and not only what JAXB reads back.
        final XmlContent xml = JAXBUtil.marshall(ping);
        final Element root = W3CUtils.parse(xml).getDocumentElement();
        assertEquals("ping", root.getLocalName());
        assertEquals(serviceMode, W3CUtils.getAttribute(root, "service-mode", ""));
        assertEquals(ping.getHost(), W3CUtils.getAttribute(root, "host", ""));
        final PingInfoAO read = JAXBUtil.unmarshall(PingInfoAO.class, xml);
        assertEquals(ping.getAppName(), read.getAppName());
        assertEquals(ping.getApplicationId(), read.getApplicationId());
        // Calendars are compared by milliseconds because two calendars at the same instant can
        // still differ in time zone and then fail equals.
        assertEquals(ping.getBuildDate().getTimeInMillis(), read.getBuildDate().getTimeInMillis());
        assertEquals(ping.getCreatedOn().getTimeInMillis(), read.getCreatedOn().getTimeInMillis());
        assertEquals(ping.getServerTime(), read.getServerTime());
        assertEquals(ping.getImplementation(), read.getImplementation());
        assertEquals(serviceMode, read.getServiceMode());
        return read;
    }

    @Test
    void writesAndReadsPingOfServletInfo() throws Exception {
        // Nothing sets a service mode on this ping, so UNDEFINED is the value expected both on the
        // wire and after reading.
        final PingInfoAO read = roundTrip(new PingInfoAO(new ShopInfo()), "UNDEFINED");
        assertEquals("shop-app", read.getApplicationId());
        assertEquals("blue", read.getDeploymentName());
        assertEquals(ShopInfo.class.getCanonicalName(), read.getImplementation());
    }
}
