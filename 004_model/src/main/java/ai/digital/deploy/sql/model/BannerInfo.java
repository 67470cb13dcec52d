/*
 * Holds a banner's kind and text and maps them to XML as a "banner-info" element, with the getters
 * giving the "kind" and "content" child elements.
 */
package ai.digital.deploy.sql.model;

import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.stream.Stream;

@XmlRootElement(name="banner-info")
@PublicApiRef
public class BannerInfo extends AbstractDto {

    private BannerKind kind;
    private String content;

    @PublicApiRef
    public enum BannerKind {

        MAINTENANCE, INFORMATION;

        /**
         * Matches enum names ignoring case, so "maintenance" yields MAINTENANCE; any other string,
         * null included, throws IllegalArgumentException.
         */
        public static BannerKind fromValue(String value) {
            return Stream.of(values()).filter(elem -> elem.name().equalsIgnoreCase(value)).findAny()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown value " + value));
        }
    }

    /**
     * JAXB needs a no-argument constructor to build instances when reading XML.
     */
    public BannerInfo() {
    }

    public BannerInfo(BannerKind kind, String message) {
        this.kind = kind;
        this.content = message;
    }

    @XmlElement(name="kind")
    public BannerKind getKind() {
        return kind;
    }

    public void setKind(BannerKind kind) {
        this.kind = kind;
    }

    @XmlElement(name="content")
    public String getContent() {
        return content;
    }

    public void setContent(String message) {
        this.content = message;
    }
}
