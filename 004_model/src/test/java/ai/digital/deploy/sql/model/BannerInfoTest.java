/*
 * Tests BannerInfo and its BannerKind enum. fromValue matches kind names in any case and throws
 * IllegalArgumentException for unknown or null input. A JAXB round trip writes a banner-info
 * element with content before kind, and both are read back unchanged.
 */
package ai.digital.deploy.sql.model;

import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BannerInfoTest {

    @Test
    void kindIsFoundInAnyCaseAndUnknownKindsAreRefused() {
        assertEquals(BannerInfo.BannerKind.MAINTENANCE, BannerInfo.BannerKind.fromValue("maintenance"));
        assertEquals(BannerInfo.BannerKind.INFORMATION, BannerInfo.BannerKind.fromValue("Information"));
        // Unknown names and null are both refused with IllegalArgumentException rather than mapped
        // to null.
        assertThrows(IllegalArgumentException.class, () -> BannerInfo.BannerKind.fromValue("outage"));
        assertThrows(IllegalArgumentException.class, () -> BannerInfo.BannerKind.fromValue(null));
    }

    @Test
    void marshalsToBannerInfoXmlAndBack() throws Exception {
        JAXBContext context = JAXBContext.newInstance(BannerInfo.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(new BannerInfo(BannerInfo.BannerKind.MAINTENANCE, "Down at noon"), xml);
        // Matching the whole element checks the root name, the order content-then-kind, and that
        // kind is written as the enum name. The XML is also passed as the failure message, so a
        // mismatch shows what was produced.
        assertTrue(xml.toString().contains("<banner-info><content>Down at noon</content><kind>MAINTENANCE</kind></banner-info>"), xml.toString());

        BannerInfo back = (BannerInfo) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals(BannerInfo.BannerKind.MAINTENANCE, back.getKind());
        assertEquals("Down at noon", back.getContent());
    }
}
