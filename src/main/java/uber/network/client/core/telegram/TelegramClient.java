package uber.network.client.core.telegram;

import java.io.Closeable;

import uber.network.client.core.telegram.types.TelegramMessage;
import uber.network.client.core.telegram.types.TelegramUser;
import uber.network.client.core.telegram.types.TelegramWebhookInfo;
import uber.prime.types.UberCallResult;

/**
 * Interface which describes the interface to a {@code Telegram} API client
 *
 */

public interface TelegramClient
 extends Closeable
 {

    /**
     * Enumeration used to specify the formatting of a text message
     *
     */

    public static enum TelegramFormatOption
     {

        /** Indicates that the supplied text has been formatted using the HTML syntax for fixed attributes */
        HTML ( "HTML" ),

        /** Indicates that the supplied text has been formatted using the V2 Markdown syntax for fixed attributes */
        MARKDOWN_V2 ( "MarkdownV2" ),

        /** Indicates that the supplied text is unformatted */
        TEXT ( "unformatted" );

        /** The facet used in the Telegram API */
        private final String facet;

        /**
         * Create a new format option with the specified facet
         *
         * @param facet The facet as used in the Telegram API
         */

        private TelegramFormatOption ( final String facet )
         {

            /* Save the request parameter */
            this.facet = facet;
         }

        /**
         * Return the facet used in the Telegram API for this option element
         *
         * @return The facet used in the Telegram API
         */

        public String getFacet ()
         {

            /* Return the facet element to the caller */
            return this.facet;
         }
     }

    /**
     * Delete the current web hook associated with the bot.  Success only occurs
     * if there is currently a web hook enacted.
     *
     * @return A result object
     */

    public abstract UberCallResult<String> deleteWebHook ();

    /**
     * Return a {@code TelegramUser} which contains information on the bot
     *
     * @return The bot information
     */

    public abstract UberCallResult<TelegramUser> getMe ();

    /**
     * Return the current web hook information for the bot.  Success only occurs
     * if there is currently a web hook enacted.
     *
     * @return The web hook information
     */

    public abstract UberCallResult<TelegramWebhookInfo> getWebHookInfo ();

    /**
     * Issue a text message to the indicated chat ID
     *
     * @param chatId The ID of the chat to which the message is to be sent
     * @param format The format of the text (HTML, Markdown, or unformatted)
     * @param text The text to be sent
     *
     * @return The status of the call
     */

    public abstract UberCallResult<TelegramMessage> sendMessage ( long chatId, TelegramFormatOption format, String text );

    /**
     * Set the web hook to be used by the bot
     *
     * @param webHookUrl The URL of the web hook to be used to forward events to use
     *
     * @return A result object
     */

    public abstract UberCallResult<String> setWebHook ( String webHookUrl );
 }
