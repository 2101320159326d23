/*
 * Maps a response whose only field beyond TelegramResponse is a boolean result read from the JSON
 * key "result"; the JAXB-style annotations give it the element name description-response.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "description-response")
@JaxbBitBucketObject
public class TelegramDescriptionResponse extends TelegramResponse {
    /**
     * Reads false both when the response says false and when result is missing.
     */
    @JsonProperty("result")
    private boolean result;

    public TelegramDescriptionResponse() {
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(final boolean result) {
        this.result = result;
    }
}
