package uber.network.client.core.telegram;

import java.io.IOException;
import java.net.URL;

import uber.core.sql.RecordEditor;
import uber.network.client.core.httpclient.UberCookieSpecProviderFactory;
import uber.network.client.core.servlet.ServletProxyBuilder;
import uber.network.client.core.telegram.types.TelegramDescriptionResponse;
import uber.network.client.core.telegram.types.TelegramMessage;
import uber.network.client.core.telegram.types.TelegramMessageResponse;
import uber.network.client.core.telegram.types.TelegramResponse;
import uber.network.client.core.telegram.types.TelegramSendMessageRequest;
import uber.network.client.core.telegram.types.TelegramSetWebHookRequest;
import uber.network.client.core.telegram.types.TelegramUser;
import uber.network.client.core.telegram.types.TelegramUserResponse;
import uber.network.client.core.telegram.types.TelegramWebhookInfo;
import uber.network.client.core.telegram.types.TelegramWebhookInfoResponse;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.UberCallResult;
import uber.prime.types.UberDuration;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;

/**
 * Implementation of the {@code TelegramClient} interface for use with the Telegram Messenger app.
 *
 * The implementation requires a bot ID which unique identifies the bot (and owning account) with
 * which the client is associated.
 *
 * e.g.,
 *
 * botNNNNNNNN:aaaaaa_bbbbbbbbb-cccc_DDDDDDDDD
 *
 * The ID can be optained from the client <a href="https://telegram.me/botfather">Telegram {@code BotFather}</a>.
 *
 */

public class TelegramClientImpl
 extends LoggerProvider
 implements TelegramClient
 {

    /** The ID of the associated bot */
    private final String botId;

    /** The URL of the Telegram messenger service */
    private final URL url;

    /** The database record editor */
    private final RecordEditor editor;

    /** The logging component */
    private final String component;

    /** The logging class */
    private final Class<?> loggingClass;

    /**
     * Obtain a builder which can be used to construct a new instance
     *
     * @return A newly created builder
     */

    public static Builder builder ()
     {

        /* Return the newly create builder */
        return new Builder ();
     }

    /**
     * Create a new instance using the parameters from the supplied builder
     *
     * @param builder The builder from which parameters are to be retrieved
     */

    TelegramClientImpl ( final Builder builder )
     {

        /* Configure the parent */
        super ( builder.getLoggingClass (), builder.getComponent () );

        /* Save required parameters */
        this.botId = ValidateUtils.notEmpty ( builder.getBotId (), "BOT ID cannot be empty" );
        // Only the bot ID is validated here; the URL, editor, component and logging class are
        // stored exactly as the builder holds them, including any null set through the setters.
        this.url = builder.getUrl ();
        this.editor = builder.getEditor ();
        this.component = builder.getComponent ();
        this.loggingClass = builder.getLoggingClass ();
     }

    /**
     * Perform any closing work
     */

    @Override
    public void close ()
      throws IOException
     {
        /* No processing at present */
     }

    /**
     * Delete the current web hook associated with the bot.  Success only occurs
     * if there is currently a web hook enacted.
     *
     * @return A result object
     */

    @Override
    public UberCallResult<String> deleteWebHook ()
     {

        /* Trace the call */
        debugf ( "API Call: DELETE WEB HOOK" );

        /* Create the servlet */
        final TelegramServlet servlet = createProxy ();

        /* Obtain the results of the call */
        final UberCallResult<TelegramDescriptionResponse> result = servlet.deleteWebHookInfo ( this.botId );
        // The logged result may contain message text and the bot's response, and the proxy also
        // logs full content, so debug logs can hold sensitive data.
        debugf ( "    Result : %s", result );

        /* If an error occurred */
        if ( result.isError () )
         {

            /* Return the error to the caller */
            return apiError ( result );
         }

        /* Return the description to the caller */
        return UberCallResult.newInstance ( result.unwrap ().getDescription () );
     }

    /**
     * Return a {@code TelegramUser} which contains information on the bot
     *
     * @return The bot information
     */

    @Override
    public UberCallResult<TelegramUser> getMe ()
     {

        /* Trace the call */
        debugf ( "API Call: GET ME" );

        /* Create the servlet */
        final TelegramServlet servlet = createProxy ();

        /* Obtain the results of the call */
        final UberCallResult<TelegramUserResponse> result = servlet.getMe ( this.botId );
        debugf ( "    Result : %s", result );

        /* If an error occurred */
        if ( result.isError () )
         {

            /* Return the error to the caller */
            return apiError ( result );
         }

        /* Return the user to the caller */
        return UberCallResult.newInstance ( result.unwrap ().getResult () );
     }

    /**
     * Return the current web hook information for the bot.  Success only occurs
     * if there is currently a web hook enacted.
     *
     * @return The web hook information
     */

    @Override
    public UberCallResult<TelegramWebhookInfo> getWebHookInfo ()
     {

        /* Trace the call */
        debugf ( "API Call: GET WEB HOOK INFO" );

        /* Create the servlet */
        final TelegramServlet servlet = createProxy ();

        /* Obtain the results of the call */
        final UberCallResult<TelegramWebhookInfoResponse> result = servlet.getWebHookInfo ( this.botId );
        debugf ( "    Result : %s", result );

        /* If an error occurred */
        if ( result.isError () )
         {

            /* Return the error to the caller */
            return apiError ( result );
         }

        /* Return the web hook information to the caller */
        return UberCallResult.newInstance ( result.unwrap ().getResult () );
     }

    /**
     * Issue a text message to the indicated chat ID
     *
     * @param chatId The ID of the chat to which the message is to be sent
     * @param format The format of the text (HTML, Markdown, or unformatted)
     * @param text The text to be sent
     *
     * @return The status of the call
     */

    @Override
    public UberCallResult<TelegramMessage> sendMessage ( final long chatId, final TelegramFormatOption format, final String text )
     {

        /* Trace the call */
        debugf ( "API Call: SEND MESSAGE" );
        // The text is logged in full before it is sent.
        debugf ( "    CHAT ID: %d", chatId );
        debugf ( "    FORMAT: %s", format );
        debugf ( "    TEXT: %s", text );

        /* Determine the parse mode and create the servlet */
        String parseMode = null;
        // HTML and MARKDOWN_V2 pass their facet through as the parse mode, while TEXT leaves it
        // null so that no parse mode is sent; the facet "unformatted" is never placed in a
        // request.
        switch ( format )
         {
            case HTML             :
            case MARKDOWN_V2      : parseMode = format.getFacet (); break;
            case TEXT             : break;
            default               : break;
         }
        // Each call builds a fresh proxy with its own HTTP configuration, and no proxy is cached
        // between calls.
        final TelegramServlet servlet = createProxy ();

        /* Create the request parameters */
        final TelegramSendMessageRequest request = new TelegramSendMessageRequest ();
        request.setChatId ( chatId );
        request.setText ( text );
        if ( parseMode != null )
         {
            // The parse mode is set only when one applies, so unformatted messages are sent
            // without that field.
            request.setParseMode ( parseMode );
         }

        /* Obtain the results of the call */
        final UberCallResult<TelegramMessageResponse> result = servlet.sendMessage ( this.botId, request );
        debugf ( "    Result : %s", result );

        /* If an error occurred */
        if ( result.isError () )
         {

            /* Return the error to the caller */
            return apiError ( result );
         }

        /* Return the message to the caller */
        return UberCallResult.newInstance ( result.unwrap ().getResult () );

     }

    /**
     * Set the web hook to be used by the bot
     *
     * @param webHookUrl The URL of the web hook to be used to forward events to use
     *
     * @return A result object
     */

    @Override
    public UberCallResult<String> setWebHook ( final String webHookUrl )
     {

        /* Trace the call */
        debugf ( "API Call: SET WEB HOOK" );
        // This method does not validate the web hook URL and sends it to the service as given.
        debugf ( "    WEB HOOK URL: %s", webHookUrl );

        /* Create the servlet */
        final TelegramServlet servlet = createProxy ();

        /* Create the request parameters */
        final TelegramSetWebHookRequest request = new TelegramSetWebHookRequest ();
        // A null or empty URL is passed through unchanged.
        request.setUrl ( webHookUrl );

        /* Obtain the results of the call */
        final UberCallResult<TelegramDescriptionResponse> result = servlet.setWebHookInfo ( this.botId, request );
        debugf ( "    Result : %s", result );

        /* If an error occurred */
        if ( result.isError () )
         {

            /* Return the error to the caller */
            return apiError ( result );
         }

        /* Return the description to the caller */
        return UberCallResult.newInstance ( result.unwrap ().getDescription () );
     }

    /**
     * Return an error of another type carrying the API's error code and description, which the
     * body of the failed reply holds; without a body the error is copied as it is
     *
     * @param result The failed call
     *
     * @return The error
     */

    private static <T> UberCallResult<T> apiError ( final UberCallResult<? extends TelegramResponse> result )
     {

        /* Use the code and description of the reply, when there is one */
        final TelegramResponse response = result.getResult ();
        if ( response == null || response.getDescription () == null )
         {
            return UberCallResult.newError ( result );
         }
        return UberCallResult.newError ( response.getErrorCode (), "%s", response.getDescription () );
     }

    /**
     * Return a proxy to the servlet
     *
     * @return The servlet proxy
     */

    TelegramServlet createProxy ()
     {

        /* Create a new servlet proxy and return it to the caller */
        return ServletProxyBuilder.<TelegramServlet> builder () // NOPMD
                                 .contentCompressionEnabled ( true )
                                 .cookieSpecProvider ( UberCookieSpecProviderFactory.newInstance () )
                                 .interfaceClass ( TelegramServlet.class )
                                 .logContent ( true )
                                 .logContentToStdout ( false )
                                 .loggingClass ( this.loggingClass )
                                 .loggingComponent ( this.component )
                                 .socketTimeout ( UberDuration.C_30_SECONDS )
                                 .stripUrl ( false )
                                 .url ( this.url )
                                 .editor ( this.editor )
                                 .build ();
     }

    /**
     * Escape any periods in the supplied text
     *
     * @param text The text to be modified
     *
     * @return The text with any periods escaped
     */

    String escapeText ( final String text )
     {

        /* Return the escaped text to the caller */
        return text.replace ( ".", "\\." );
     }

    /**
     * Implementation of a {@code TelegramClient} builder
     *
     */

    public static class Builder
     {

        /** The URL of the Telegram server */
        private URL url;

        /** The ID of the bot */
        private String botId;

        /** The database record editor */
        private RecordEditor editor;

        /** The logging component */
        private String component;

        /** The logging class */
        private Class<?> loggingClass;

        /** Create a new instance of the builder */
        Builder ()
         {

            /* Initialize the parent */
            super ();

            /* Configure the parameters */
            this.url = UrlUtil.newInstance ( "https://api.telegram.org" );
            // Defaults are set in the constructor, so a builder on which only the bot ID is set
            // still produces a client for the public Telegram API endpoint.
            this.editor = RecordEditor.newInstance ();
            // This default component is also used for the proxy's logging unless component()
            // overrides it.
            this.component = "telegram-client";
            // The logging class defaults to the implementation class, and it is used both by the
            // parent logger and by each proxy this client creates.
            this.loggingClass = TelegramClientImpl.class;
         }

        /**
         * Set the bot ID
         *
         * @param newBotId The bot ID
         *
         * @return The builder so that the method can be changed together
         */

        public Builder botId ( final String newBotId )
         {

            /* Record the parameter and return the builder */
            this.botId = newBotId;
            // A missing or empty bot ID is not rejected here; build() rejects it when the client
            // is constructed.
            return this;
         }

        /**
         * Build a new instance from the information stored in the builder
         *
         * @return The new instance
         */

        public TelegramClient build ()
         {

            /* Create the new instance */
            return new TelegramClientImpl ( this );
         }

        /**
         * Set the logging component
         *
         * @param newComponent The logging component
         *
         * @return The builder so that the method can be changed together
         */

        public Builder component ( final String newComponent )
         {

            /* Record the parameter and return the builder */
            this.component = newComponent;
            return this;
         }

        /**
         * Set the record editor
         *
         * @param newEditor The database record editor.
         *
         * @return The builder so that the method can be changed together
         */

        public Builder editor ( final RecordEditor newEditor )
         {

            /* Record the parameter and return the builder */
            this.editor = newEditor;
            return this;
         }

        /**
         * Set the logging class
         *
         * @param newLoggingClass The logging class
         *
         * @return The builder so that the method can be changed together
         */

        public Builder loggingClass ( final Class<?> newLoggingClass )
         {

            /* Record the parameter and return the builder */
            this.loggingClass = newLoggingClass;
            return this;
         }

        /**
         * Set the URL
         *
         * @param newUrl The URL of the Telegram server
         *
         * @return The builder so that the method can be changed together
         */

        public Builder url ( final URL newUrl )
         {

            /* Record the parameter and return the builder */
            this.url = newUrl;
            return this;
         }

        /**
         * Return the bot ID
         *
         * @return The bot ID
         */

        String getBotId ()
         {

            /* Return the property to the caller */
            return this.botId;
         }

        /**
         * Return the logging component
         *
         * @return The logging component
         */

        String getComponent ()
         {

            /* Return the property to the caller */
            return this.component;
         }

        /**
         * Return the record editor
         *
         * @return The record editor
         */

        RecordEditor getEditor ()
         {

            /* Return the property to the caller */
            return this.editor;
         }

        /**
         * Return the logging class
         *
         * @return The logging class
         */

        Class<?> getLoggingClass ()
         {

            /* Return the property to the caller */
            return this.loggingClass;
         }

        /**
         * Return the URL
         *
         * @return The URL
         */

        URL getUrl ()
         {

            /* Return the property to the caller */
            return this.url;
         }
     }
 }
