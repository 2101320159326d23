package uber.network.client.core.telegram;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import uber.network.client.core.servlet.UberHttpServlet;
import uber.network.client.core.telegram.types.TelegramDescriptionResponse;
import uber.network.client.core.telegram.types.TelegramMessageResponse;
import uber.network.client.core.telegram.types.TelegramSendMessageRequest;
import uber.network.client.core.telegram.types.TelegramSetWebHookRequest;
import uber.network.client.core.telegram.types.TelegramUserResponse;
import uber.network.client.core.telegram.types.TelegramWebhookInfoResponse;
import uber.prime.types.UberCallResult;
import uber.prime.utils.xml.XmlTypeHint;

/**
 * Interface used to describe the Telegram servlet
 *
 */

@Path( "/*" )
@Produces ( "application/json" )
@Consumes ( "application/json" )
public interface TelegramServlet
 extends UberHttpServlet
 {

    /**
     * Delete any web hook info associated with the bot
     *
     * @param botId The ID of the current bot
     *
     * @return A description of the call result
     */
    @GET
    @Path ( "/{bot_id}/deleteWebhook" )
    @XmlTypeHint ( TelegramDescriptionResponse.class )
    public abstract UberCallResult<TelegramDescriptionResponse> deleteWebHookInfo ( @PathParam ( "bot_id" ) String botId );

    /**
     * Return the information about the bot
     *
     * @param botId The ID of the current bot
     *
     * @return A description of the call result
     */
    @GET
    @Path ( "/{bot_id}/getMe" )
    @XmlTypeHint ( TelegramUserResponse.class )
    public abstract UberCallResult<TelegramUserResponse> getMe ( @PathParam ( "bot_id" ) String botId );

    /**
     * Return the information about the web hook info associated with the bot
     *
     * @param botId The ID of the current bot
     *
     * @return A description of the call result
     */
    @GET
    @Path ( "/{bot_id}/getWebhookInfo" )
    @XmlTypeHint ( TelegramWebhookInfoResponse.class )
    public abstract UberCallResult<TelegramWebhookInfoResponse> getWebHookInfo ( @PathParam ( "bot_id" ) String botId );

    /**
     * Send a message to the indicated chat ID
     *
     * @param botId The ID of the current bot
     *
     * @param parameters The parameters of the call
     *
     * @return The sent message
     */
    @POST
    @Path ( "/{bot_id}/sendMessage" )
    @XmlTypeHint ( TelegramMessageResponse.class )
    public abstract UberCallResult<TelegramMessageResponse> sendMessage ( @PathParam ( "bot_id" ) String botId,
                                                                          TelegramSendMessageRequest parameters );

    /**
     * Set the web hook information for the bot
     *
     * @param botId The ID of the current bot
     *
     * @param parameters The parameters of the call
     *
     * @return A description of the call result
     */
    @POST
    @Path ( "/{bot_id}/setWebhook" )
    @XmlTypeHint ( TelegramDescriptionResponse.class )
    public abstract UberCallResult<TelegramDescriptionResponse> setWebHookInfo ( @PathParam ( "bot_id" ) String botId,
                                                                                 TelegramSetWebHookRequest parameters );
 }
