package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

/**
 * Also registered for JAXB as "description-response", so this one type serves both JSON and XML.
 */
@JsonTypeName
@JaxbElement(name = "description-response")
@JaxbBitBucketObject
public class TelegramDescriptionResponse extends TelegramResponse {
    private String description;
    /**
     * The explicit key ties the boolean to "result"; a subclass field with the same key would
     * clash with this one.
     */
    @JsonProperty("result")
    private boolean result;

    /**
     * No-argument constructor required by both Jackson and JAXB.
     */
    public TelegramDescriptionResponse() {
    }

    public String getDescription() {
        return description;
    }

    public boolean isResult() {
        return result;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setResult(final boolean result) {
        this.result = result;
    }
}
