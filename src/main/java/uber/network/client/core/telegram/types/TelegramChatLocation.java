/*
 * Pairs a text address with a TelegramLocation reference; TelegramChat holds it as its location,
 * and either part stays null when absent from the JSON.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatLocation extends TelegramObjectSkeleton {
    private String address;
    private TelegramLocation location;

    public String getAddress() {
        return address;
    }

    public TelegramLocation getLocation() {
        return location;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setLocation(final TelegramLocation location) {
        this.location = location;
    }
}
