package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

/**
 * Built and sent outward by setWebhook. A null url is omitted from the body by the NON_DEFAULT rule.
 */
@JsonTypeName
@JaxbElement(name = "set-webhook-request")
@JaxbBitBucketObject
public class TelegramSetWebHookRequest extends TelegramObjectSkeleton {

    /**
     * The URL to which the API is to send the bot's updates.
     */
    private String url;

    /**
     * No-argument constructor required by Jackson.
     */
    public TelegramSetWebHookRequest() {
    }

    /**
     * @return The web hook URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * @param url The web hook URL
     */
    public void setUrl(final String url) {
        // Setting null leaves url out of the sent body under the NON_DEFAULT rule, instead of
        // sending a null value.
        this.url = url;
    }
}
