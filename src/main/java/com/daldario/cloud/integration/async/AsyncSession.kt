/*
 * Runs an asynchronous chat over a STOMP client. start fetches the chat config over HTTP and then
 * connects. Each connection subscribes to a sender topic and sends start-chat.
 * MessageSendingManager posts the outgoing messages, matches their acks and retries them, and its
 * callbacks lead back into the chat state. BoldChatState decides how connects, acks and
 * disconnects are read. While start-chat or get-history is pending, agent messages wait in the
 * incoming queue and are replayed in timestamp order after the history arrives. prepare must run
 * before start, because account and asyncDetails are lateinit and most members read them.
 */
package com.daldario.cloud.integration.async

import android.util.Log
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.isNullOr
import com.daldario.cloud.core.utils.lazyM
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.async.core.AsyncConfigResponse
import com.daldario.cloud.integration.async.core.AsyncDetails
import com.daldario.cloud.integration.async.core.AsyncListener
import com.daldario.cloud.integration.async.core.AsyncMessage
import com.daldario.cloud.integration.async.core.ConversationMsg
import com.daldario.cloud.integration.async.core.DisconnectReason
import com.daldario.cloud.integration.async.core.ErrorMsg
import com.daldario.cloud.integration.async.core.FinishChatMsg
import com.daldario.cloud.integration.async.core.GetHistoryAckMsg
import com.daldario.cloud.integration.async.core.GetHistoryMsg
import com.daldario.cloud.integration.async.core.HistoryMsg
import com.daldario.cloud.integration.async.core.IStompClient
import com.daldario.cloud.integration.async.core.IncomingContent
import com.daldario.cloud.integration.async.core.IncomingMessage
import com.daldario.cloud.integration.async.core.Message
import com.daldario.cloud.integration.async.core.MessageMsg
import com.daldario.cloud.integration.async.core.MessageType
import com.daldario.cloud.integration.async.core.StartChatMsg
import com.daldario.cloud.integration.async.core.StompClientListener
import com.daldario.cloud.integration.async.core.UserContent
import com.daldario.cloud.integration.async.core.UserInfo
import com.daldario.cloud.integration.async.core.UserMessage
import com.daldario.cloud.integration.async.stompclient.okhttpstompclient.implementation.StompClient
import com.daldario.cloud.integration.bold.ApiFactory
import com.daldario.cloud.integration.bold.core.BoldChatState
import com.daldario.cloud.integration.bold.core.BoldChatState.ChatActive
import com.daldario.cloud.integration.bold.core.BoldChatState.ChatEnding
import com.daldario.cloud.integration.bold.core.BoldChatState.Finished
import com.daldario.cloud.integration.bold.core.BoldChatState.Reconnecting
import com.daldario.cloud.integration.bold.visitorapi.AccessKey
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.PersonType
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.SessionInfo
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.annotations.ErrorCodes
import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.utils.Chatter
import com.daldario.cloud.integration.utils.EndpointConfig
import com.daldario.cloud.integration.utils.Typer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kept in the session configuration. It reads as "" when nothing is stored.
 */
internal var SessionInfo.applicationId: String
    get() = getConfiguration<String>(SessionInfoConfigKeys.ApplicationId) ?: ""
    set(value) = addConfigurations(SessionInfoConfigKeys.ApplicationId to value)


internal var SessionInfo.shouldStartNewChat: Boolean?
    get() = getConfiguration<Boolean?>(SessionInfoConfigKeys.ShouldStartNewChat)
    set(value) = addConfigurations(SessionInfoConfigKeys.ShouldStartNewChat to value)


internal var SessionInfo.lastReceivedMessageId: String?
    get() = getConfiguration<String?>(SessionInfoConfigKeys.LastReceivedMessageId)
    set(value) = addConfigurations(SessionInfoConfigKeys.LastReceivedMessageId to value)


/**
 * Each read builds a new UserInfo, so a change to the returned object is kept only when it is
 * assigned back through the setter.
 */
internal var SessionInfo.userInfo: UserInfo
    get() = UserInfo(id).also {
        it.firstName = getExtraData<String>(SessionInfoKeys.FirstName)
        it.lastName = getExtraData<String>(SessionInfoKeys.LastName)
        it.email = getExtraData<String>(SessionInfoKeys.Email)
        it.phoneNumber = getExtraData<String>(SessionInfoKeys.Phone)
        it.countryAbbrev = getExtraData<String>(SessionInfoKeys.countryAbbrev)
        it.profilePic = getExtraData<String>(SessionInfoKeys.profilePic)
    }
    set(value) {
        id = value.userId
        addExtraData(
            SessionInfoKeys.FirstName to value.firstName,
            SessionInfoKeys.LastName to value.lastName,
            SessionInfoKeys.Email to value.email,
            SessionInfoKeys.Phone to value.phoneNumber,
            SessionInfoKeys.countryAbbrev to value.countryAbbrev,
            SessionInfoKeys.profilePic to value.profilePic
        )
    }

internal var SessionInfo.senderId: Long?
    get() = getConfiguration<Long?>(SessionInfoConfigKeys.SenderId)
    set(value) = addConfigurations(SessionInfoConfigKeys.SenderId to value)

/**
 * Session class for establishing Asynchronous Chat connection
 * @param stompClient stomp client implementation responsible for exchanging sessionData with server
 * @param configurationLoadStrategy [ConfigurationLoadStrategy] of this session
 */
class AsyncSession(private val stompClient: IStompClient,
                   override var configurationLoadStrategy: ConfigurationLoadStrategy = ConfigurationLoadStrategy.Default()) : StompClientListener,
  AsyncEngine {

  // It is set to null in destruct, so no callbacks are made after teardown.
  override var chatListener: AsyncListener? = null
  override lateinit var asyncDetails: AsyncDetails
  private var lastChatter: Chatter? = null
  private var missedFetchTimeout: Job? = null
  // The callback that gets the missed-message counts. fetchMissed sets it, and it may replace
  // itself after its first call.
  private var onMissedFetched: ((Int) -> Unit)? = null

  // The sender id of the previous connection. onConnected sets it, and fetchMissed uses it to
  // request that sender's history.
  private var previousSenderId: Long? = null
  override lateinit var account: AsyncAccount
    private set

  private val coScope = IOScope()
  // This supplier is internal and can be replaced. By default it makes the HTTP config request in
  // defaultAsyncDetailsFetcher.
  internal var asyncDetailsFetch: suspend (AsyncDetails) -> AsyncDetails by lazyM { defaultAsyncDetailsFetcher }

  // Stored in asyncDetails, so it is kept wherever those details go and needs prepare to have run.
  private var senderId: Long?
    get() = asyncDetails.senderId
    set(value) {
      asyncDetails.senderId = value
    }

  private var state = BoldChatState.Idle
  // Both the live message path and the history replay hold this lock, so they never notify the
  // listener at the same time.
  private val syncLock = ReentrantLock()
  // The takeIf yields null when the client is not connected, and then the failure handler runs at
  // once with that reason.
  private val messageManager = MessageSendingManager().apply {
    post = { message, channel ->
      stompClient.takeIf { it.isConnected }?.send(channel, message.toString(), message.id)
        ?: handleFailedMessage(message.payload, null, "stomp client is not connected")
    }
    // A null error means the message was delivered or needed no ack.
    onMessageRemoved = { message, ackMessage, error ->
      when (error) {
        null -> onMessageAcked(message, ackMessage)
        else -> {
          Log.e(TAG, "Message \"${message.type}\" was not acknowledged or error")
          handleFailedMessage(message, ackMessage, error)
        }
      }
    }
  }

  init {
    // The client reports connection events and frames to this listener, and those callbacks drive
    // the whole flow.
    stompClient.listener = this
  }

  /**
   * Initializing internal fields of [AsyncSession] from passed [AccountInfo]
   * @see [AsyncDetails]
   */
  override fun prepare(accountInfo: AsyncAccount) {
    account = accountInfo
    // The with block brings the companion extension createAsyncDetails into scope.
    asyncDetails = with(AsyncAccount) { account.createAsyncDetails() }
  }

  /**
   * Starting connection establishment process.
   * Before connecting to the stomp server, requesting [AsyncDetails]
   * @see [fetchAsyncConfig]
   */
  override fun start() {
    state = BoldChatState.InitialLoading
    // Only the incoming queue and the last agent are reset here; queued outgoing messages are
    // kept.
    clearPreviousData()
    fetchAsyncConfig()
  }

  // Runs on the IO scope. Only ErrorException is caught, and it becomes a listener error instead
  // of a connection.
  private fun fetchAsyncConfig() = coScope.launch {
    try {
      asyncDetails = asyncDetailsFetch(asyncDetails)
      chatListener?.onConfiguration(ChatSettings(asyncDetails.brandings))
      connect()
    } catch (error: ErrorException) {
      // The error code is a string. When it is not numeric, it is reported as UNKNOWN_EXCEPTION.
      val code = error.error.errorCode.toIntOrNull() ?: ErrorCodes.UNKNOWN_EXCEPTION
      this@AsyncSession.error(
        code,
        error.error.description ?: error.error.reason,
        if (code != ErrorCodes.SERVICE_UNAVAILABLE_ERROR) UnavailableReason.Error else UnavailableReason.ServiceUnavailable
      )
    }
  }

  fun error(code: Int = 0, message: String? = null, data: Any? = null,
            changeState: BoldChatState? = BoldChatState.Error) {
    // When changeState is null, the state is left alone; by default the state becomes Error.
    changeState?.let { state = it }
    chatListener?.error(code, message, data)
  }

  fun connect() {
    // Once the chat is Finished, a new connection is never started.
    if (state != BoldChatState.Finished) {
      stompClient.connect(asyncDetails.stompEndpoint, asyncDetails.ackTimeout, HeartBeat)
    }
  }

  override fun fetchMissed() {
    Log.d(TAG, "fetchMissed: previousSenderId = $previousSenderId")
    // With no previous sender (the first connection), the run branch replays the queued messages
    // at once.
    previousSenderId?.let { previousSenderId ->
      var senderTopic: String? = null

      // The current sender becomes the previous one for the next fetch.
      this@AsyncSession.previousSenderId = senderId
      // listen on the previous sender topic as well, while its history is fetched
      if (senderId != previousSenderId) {
        Log.d(TAG, "@@@@@@@@@ fetchMissed: subscribing to previous sender = $previousSenderId")
        previousSenderId.toString().also {
          senderTopic = it
          stompClient.subscribe(it, it)
        }
      }

      val lastReceivedId = asyncDetails.lastReceivedId ?: ""
      Log.d(TAG, "@@@@@@@@@ fetchMissed: call 'get-history', with lastReceivedId = $lastReceivedId")
      // The first call unsubscribes the old topic and reports the count. It then keeps a forwarder
      // only when the count was above zero. With 3 queued messages, it reports 3 and then
      // FetchDone (0) through the forwarder. With none, it reports only 0 and clears itself.
      onMissedFetched = { missedMessages ->
        senderTopic?.let { stompClient.unsubscribe(it, it) }
        chatListener?.onMissedFetched(missedMessages)
        onMissedFetched = if (missedMessages > 0) ({ chatListener?.onMissedFetched(it) }) else null
      }
      send(AsyncMessage(asyncDetails.appId, prepareMessage(GetHistoryMsg).apply {
        // A stored id of "0" is sent as empty.
        content.lastReceivedId = lastReceivedId.takeIf { it != "0" } ?: ""
      }, previousSenderId.toString()), asyncDetails.outgoingChannel)
    } ?: run {
      onMissedFetched = { missedMessages -> chatListener?.onMissedFetched(missedMessages) }
      onMissedFetched()
    }
  }

  // Frames from the client are handled one at a time. A frame that is not JSON is logged and
  // dropped.
  @Synchronized
  override fun onMessage(targetTopic: String?, message: String) {
    try {
      Gson().fromJson(message, IncomingMessage::class.java).apply { this.targetTopic = targetTopic }
    } catch (e: JsonSyntaxException) {
      Log.e(TAG, "!!! failed to parse incoming message: $message")
      null
    }?.let {
      handleIncomingMessage(it)
    }
  }

  // True from sending get-history until its history arrives or its wait runs out.
  private fun isHistoryFetching() = messageManager.get(GetHistoryMsg) != null || missedFetchTimeout?.isActive == true

  private fun handleIncomingMessage(incomingMessage: IncomingMessage) {
    val isTargetedToSender = isTargetedToSender(incomingMessage)
    Log.v(TAG, "handelMessage: $incomingMessage current sender $senderId, isTargeted = $isTargetedToSender, state = $state")
    var retainedMessage: IncomingMessage? = incomingMessage
    // While a history or a start-chat is pending, MessageMsg and ErrorMsg frames are queued in
    // timestamp order for a later replay. A queued frame comes back null and stops here.
    if (isHistoryFetching() || messageManager.get(StartChatMsg) != null) {
      retainedMessage = messageManager.add(incomingMessage)
    }
    // A frame that answers a pending message completes that job and is consumed. Any other frame
    // is handled below.
    if (retainedMessage?.responseTo != null) {
      retainedMessage = messageManager.onMessage(retainedMessage)
    }
    handleRetainedMessage(retainedMessage ?: return)
  }

  /**
   * @param retainedMessage message to be handled in it's dedicated way
   */
  private fun handleRetainedMessage(retainedMessage: IncomingMessage) {
    when (retainedMessage.type) {
      MessageMsg -> {
        handleReceivedMessage(retainedMessage.id, retainedMessage.content)
      }
      FinishChatMsg -> {
        Log.d(TAG, "got finish-chat message: targetTopic = ${retainedMessage.targetTopic} senderId = ${senderId}")
        // The chat is closed only when the finish names the current sender topic and start-chat is
        // no longer pending. A finish for an old topic is ignored.
        if (isTargetedToSender(retainedMessage) && messageManager.get(StartChatMsg) == null) {
          Log.i(TAG, "FinishChatMsg: agent has ended the chat")
          disconnect(1000, "agent")
        }
      }
      HistoryMsg -> {
        handleHistoryResponse(retainedMessage.content)
      }
      ErrorMsg -> {
        Log.e(TAG, "!!! Got an error ${retainedMessage.content}")
      }
      else -> {
        Log.w(TAG, "handleRetainedMessage: !!! no retained action available for retainedMessage: $retainedMessage")
      }
    }
  }

  private fun handleHistoryResponse(response: IncomingContent) {
    // When the history arrives before the get-history ack, a fake ack completes the job. That
    // starts the history wait timer, which onHistory then cancels at once, and the next queued
    // message is sent.
    messageManager.get(GetHistoryMsg)?.let { history ->
      IncomingMessage(GetHistoryAckMsg, IncomingContent()).apply {
        responseTo = history.message.id
        messageManager.onMessage(this)
      }
      onHistory(response.messages)
    } ?: run {
      // Without a pending request, a history is used only while its wait timer is still running.
      when {
        dismissHistoryResponse() -> Log.w(TAG, "### received history response but was timedout and canceled")
        else -> onHistory(response.messages)
      }
    }
  }

  // With no sender id this compares against "null".
  private fun isTargetedToSender(message: IncomingMessage) = message.targetTopic == senderId.toString()

  private fun handleOperatorUpdate(content: IncomingContent) {
    val typer = Typer(PersonType.Operator, content.agentName ?: "").apply {
      content.agentThumbnailUrl?.let {
        setImageURL(it)
      }
    }
    // The listener hears about the agent only when it differs from the last one reported.
    if (lastChatter?.areEquals(typer) != true) {
      lastChatter = typer
      chatListener?.operatorChanged(typer)
    }
  }

  private fun handleReceivedMessage(messageId: String, content: IncomingContent) {
    (content.messageId ?: messageId).let { statementId ->
      Log.i(TAG, "Received a message $statementId from live agent")
      syncLock.withLock {
        Log.d(TAG, "*** handleReceivedMessage: running under locked syncLock !")
        // An agent message shows the chat is open, so outgoing sending resumes even if start-chat
        // has not been acknowledged.
        messageManager.resumeDelayed(StartChatMsg)
        chatListener?.let {
          IncomingStatement(content.text ?: "", content.timestamp, StatementScope.AsyncScope)
            .apply { sId = statementId }
            .also { statement -> it.messageArrived(statement) }
        }
        // Only agent messages that carry a content messageId move the last received id forward.
        updateLastReceivedId(content.messageId)
        handleOperatorUpdate(content)
      }
      Log.d(TAG, "*** handleReceivedMessage: syncLock unlocked")
    }
  }

  private fun onHistory(messages: ArrayList<IncomingContent>?) {
    Log.v(TAG, "onHistory:  received history response")
    syncLock.withLock {
      Log.d(TAG, "*** onHistory: running under locked syncLock")
      // The history arrived, so its timeout is no longer needed.
      missedFetchTimeout?.cancel()
      missedFetchTimeout = null
      messages?.let {
        Log.d(TAG, "Received ${messages.size} agent messages in history")
        // Each item is wrapped as MessageMsg, and the items already queued are skipped.
        messageManager.addAll(messages)
      }
      onMissedFetched()
    }
    Log.d(TAG, "*** onHistory: syncLock unlocked")
  }

  /**
   * Whether a history response should be ignored: either the history request was canceled
   * (no pending timeout and no pending request), or its pending timeout has already completed.
   */
  private fun dismissHistoryResponse() = (missedFetchTimeout == null &&
          messageManager.get(GetHistoryMsg) == null) ||
          missedFetchTimeout?.isCompleted == true

  @Synchronized
  private fun onMissedFetched() {
    // The queued count is reported before the replay, and FetchDone (0) after it.
    messageManager.incoming.count.takeIf { it > 0 }?.let { count -> onMissedFetched?.invoke(count) }
    processAutoFlowMessages()
    onMissedFetched?.invoke(FetchDone)
  }

  private fun processAutoFlowMessages() {
    var lastAgentMessageIndex = -1
    // Queued agent messages become statements without the AsyncScope that live messages get. Other
    // queued types go through handleRetainedMessage.
    messageManager.incoming.forEachIndexed { i, msg ->
      if (msg.type == MessageMsg) {
        chatListener?.let {
          IncomingStatement(msg.content.text ?: "", msg.content.timestamp)
            .apply { sId = msg.id }
            .also { statement -> it.messageArrived(statement) }
        }
        if (msg.content.messageId != null) lastAgentMessageIndex = i
      } else {
        handleRetainedMessage(msg)
      }
    }
    // Only the last agent message with a content id updates the id and the agent. With [a, (no
    // id), b], b is used. With none, index -1 returns null and nothing changes.
    messageManager.incoming.get(lastAgentMessageIndex)?.content?.let {
      updateLastReceivedId(it.messageId)
      handleOperatorUpdate(it)
    }
    // The queue is emptied so that the same messages are not replayed twice.
    messageManager.incoming.clear()
  }

  // A null id does nothing. Otherwise the id is kept in asyncDetails for the next get-history and
  // reported to the listener.
  private fun updateLastReceivedId(id: String?) = id?.let {
    Log.v(TAG, "updateLastReceivedId: sending lastReceivedMessage update $it")
    asyncDetails.lastReceivedId = it
    chatListener?.lastReceivedIdUpdate(it)
  }

  private fun onMessageAcked(message: Message<*>, ackMessage: IncomingMessage?) {
    when (message.type) {
      GetHistoryMsg -> {
        // The ack only confirms the request; the history comes in a separate frame, so a timer
        // waits for it.
        onPendingHistoryResponse()
      }
      StartChatMsg -> {
        onStartChatAck(ackMessage)
      }
      FinishChatMsg -> {
        // Finish is acknowledged, so the sender topic is dropped and the socket is closed
        // normally.
        disconnect(1000, "user")
      }
      ConversationMsg -> {
        chatListener?.let {
          OutgoingStatement(message.content.text ?: "", message.content.timestamp)
            .apply { sId = ackMessage?.responseTo ?: message.id }
            .also { statement -> it.messageStatusChanged(statement, 1) }
        }
      }
    }
  }

  private fun handleFailedMessage(message: Message<*>, ackMessage: Message<*>? = null, error: String?) {
    when (message.type) {
      StartChatMsg -> {
        Log.e(TAG, "!!! start-chat message failure: $error. disconnecting stomp connection.")
        // Start-chat failed, so the chat cannot run. The close uses 4000, so the sender topic
        // stays subscribed.
        state = BoldChatState.ChatInactive
        chatListener?.error(ErrorCodes.SERVICE_UNAVAILABLE_ERROR, error, UnavailableReason.NoConnection)
        disconnect(4000, "canceled due to start timeout")
      }
      FinishChatMsg -> {
        Log.e(TAG, "!!! finish-chat message failure: $error. disconnecting stomp connection.")
        disconnect(1000, "finish not acked")
      }
      ConversationMsg -> {
        Log.e(TAG, "!!! failed to deliver message ${message.id}")
        chatListener?.error(ErrorCodes.MESSAGE_ERROR, error, message.content)
      }
      GetHistoryMsg -> {
        // A failed history request still replays what was queued, so queued agent messages are not
        // held back.
        onMissedFetched()
      }
    }
  }

  /**
   * @param wsStatus web socket close status code; on 1000 the sender topic is unsubscribed first
   */
  fun disconnect(wsStatus: Int, error: String? = null) {
    // Only a normal close (1000) unsubscribes the sender topic first.
    if (wsStatus == 1000) {
      unsubscribe()
    }
    stompClient.disconnect(wsStatus, error)
  }


  private fun unsubscribe() {
    // With no sender id there was never a subscription, so nothing is done.
    senderId?.toString()?.let {
      stompClient.unsubscribe(it, it)
    }
  }

  private fun onPendingHistoryResponse() {
    Log.v(TAG, "Received 'get-history-ack': Setting timeout on 'history' response")
    // The wait is ackTimeout millis. When it runs out, the queued messages are replayed, and a
    // history that comes later is dismissed because this job has completed.
    missedFetchTimeout = coScope.launch {
      delay(asyncDetails.ackTimeout)
      Log.w(TAG, "## history response timedout!")
      onMissedFetched()
    }
  }

  private fun onStartChatAck(ackMessage: IncomingMessage?) {
    Log.v(TAG, "onStartChatAck: start-ack status ${ackMessage?.content?.status ?: "ack null"}")
    ackMessage.isNullOr({ it.content.status == "closed" }) {
      onChatStarted()
    } ?: run {
      // Start-chat was answered as closed, so a new chat is requested. shouldStartNewChat makes
      // onConnected choose a fresh sender id, subscribe to it and send start-chat again. A
      // Reconnecting state is kept so the listener still gets chatReconnected.
      Log.d(TAG, "onStartChatAck: can't connect to a previous chat, was closed. state = $state")
      if (state != Reconnecting) state = BoldChatState.Created
      asyncDetails.shouldStartNewChat = true
      onConnected()
    }
  }

  private fun onChatStarted() {
    Log.v(TAG, "onChatStarted: with session state = $state, changing to $ChatActive")
    // The outgoing queue starts paused; once the chat is confirmed, the queued conversation
    // messages go out in order.
    messageManager.outgoing.resume()
    when (state) {
      Reconnecting -> chatListener?.chatReconnected()
      else -> chatListener?.chatStarted()
    }
    // Set after the callback, so the callback choice is based on the state from before.
    state = ChatActive
  }

  override fun onError(reason: String, message: String) {
    Log.d(TAG, "onError: reason: $reason, message: \"$message\"")
    val data: Any?
    val code: Int
    // A dropped connection stops all sending and ack timers until the next onConnected; the
    // history wait is cancelled too.
    if (reason == "Disconnected") {
      missedFetchTimeout?.cancel()
      messageManager.pause()
      data = reason
      code = ErrorCodes.TEMPORARY_DISCONNECTION_ERROR
    } else if (stompClient.isConnected) {
      data = null
      code = ErrorCodes.UNKNOWN_EXCEPTION
    } else {
      data = UnavailableReason.Error
      code = ErrorCodes.SERVICE_UNAVAILABLE_ERROR
    }
    chatListener?.error(code, message, data)
  }

  override fun onCreated() {
    Log.d(TAG, "socket was created")
    state = BoldChatState.Created
    chatListener?.chatCreated()
  }

  private fun clearPreviousData() {
    Log.v(TAG, "clearPreviousData:  state = $state")
    messageManager.incoming.clear()
    lastChatter = null
  }


  override fun onConnected() {
    Log.i(TAG, "onConnected: Connection established to the stomp. state = $state")
    // The incoming queue accepts messages again.
    messageManager.incoming.resume()
    when (state) {
      // A connection during an active chat is a reconnect, so the listener later gets
      // chatReconnected instead of chatStarted.
      ChatActive -> state = Reconnecting
      Finished -> return
      else -> {
      }
    }
    // Kept so that fetchMissed can request this sender's history when the sender changes.
    previousSenderId = senderId

    if (senderId == null || asyncDetails.shouldStartNewChat) {
      // A new chat gets a new sender id, taken from the synced clock in millis.
      senderId = SystemUtil.syncedCurrentTimeMillis()
    }

    senderId.toString().let {
      stompClient.subscribe(it, it)
    }
    // Messages sent at once on the old connection are dropped, and the message in flight gets its
    // tries reset before it is sent again.
    messageManager.activate()
    // Start-chat is sent at once, outside the paused ordered queue.
    sendSpecialMsg(StartChatMsg, asyncDetails.ackTimeout)
  }

  override fun onReconnected() {
    Log.i(TAG, "onReconnected: continue restarting connection flow. state = $state")
    // A reconnect continues the same chat under the same sender id.
    asyncDetails.shouldStartNewChat = false
    onConnected()
  }

  override fun onDisconnected(reason: DisconnectReason) {
    Log.i(TAG, "StompClient disconnected due to: ${reason.reason}")
    when (state) {
      // Finished here means end was forced, and ChatEnding means the visitor asked to end. Only
      // other states take the reason from the socket.
      Finished -> EndedReason.App
      ChatEnding -> EndedReason.Visitor
      else -> reason.endedReason()
    }.also { endedReason ->
      state = Finished
      chatListener?.chatEnded(endedReason)
    }
  }

  override fun isActive(): Boolean {
    return state === ChatActive && stompClient.isConnected
  }

  /**
   * Stopping chat session.
   * If [forceClose] is set, finish-chat is sent without waiting for an acknowledgement.
   */
  override fun end(forceClose: Boolean) {
    Log.d(TAG, "end($forceClose), state = $state, stompClient.isConnected = ${stompClient.isConnected}")
    if (state == Finished) return
    state = if (forceClose) Finished else ChatEnding
    // The queued conversation messages are held back so they are not sent after finish.
    messageManager.outgoing.pause()

    if (stompClient.isConnected) {
      // A forced finish needs no ack, so it counts as done right after posting. That runs
      // onMessageAcked, which closes with 1000 "user".
      sendSpecialMsg(FinishChatMsg, if (forceClose) 0L else asyncDetails.ackTimeout, !forceClose)
    } else if (forceClose) {
      state = Finished
    } else {
      // With no connection, a normal close is simulated. The state is ChatEnding, so the reason
      // becomes Visitor.
      onDisconnected(DisconnectReason(1000, DisconnectReason.create(1000, "user").reason))
    }
  }

  private fun sendSpecialMsg(type: MessageType, timeout: Long = asyncDetails.ackTimeout, expectAck: Boolean = true) {
    val message = prepareMessage(type, timestamp = SystemUtil.generateTimestamp())
    // retries = 1 means the message is posted once, with no second try.
    send(message, timeout, retries = 1, expectAck = expectAck)
  }

  private fun send(message: Message<*>, timeout: Long = asyncDetails.ackTimeout, retries: Int = 1, expectAck: Boolean = true) {
    // The sender id goes in as a string, so it becomes "null" before any connection.
    send(AsyncMessage(asyncDetails.appId, message, senderId.toString()), asyncDetails.outgoingChannel, timeout, retries, expectAck)
  }

  /**
   * Prepare [UserMessage] instance with dedicated [type]
   * @param type dedicated message type for sending to the server
   * @param id id of message
   * @param text text to be sent. Usually used for [ConversationMsg]
   * @param timestamp utc of the time-point, in millis
   */
  private fun prepareMessage(type: MessageType, id: String? = null, text: String? = null, timestamp: Long = SystemUtil.syncedCurrentTimeMillis()): UserMessage {
    val content = UserContent(text, timestamp, userInfo = asyncDetails.userInfo)
      .apply { id?.let { messageId = it } }
    return UserMessage(type, content.messageId!!, content)
  }

  override fun send(messageId: String?, timestamp: Long, message: String) {
    Log.d(TAG, "got message from user. active state = ${isActive()}")
    // Conversation messages are posted up to 3 times before they fail with "timeout".
    send(prepareMessage(ConversationMsg, messageId, message, timestamp), retries = 3)
  }

  override fun postMessage(message: String): String {
    // The generated id is returned so the caller can match later status updates and errors to this
    // message.
    val messageId = SystemUtil.generateUniqueId()
    send(messageId, SystemUtil.generateTimestamp(), message)
    return messageId
  }

  internal fun send(
    asyncMessage: AsyncMessage<*>,
    destination: String,
    timeout: Long = asyncDetails.ackTimeout,
    retries: Int = 1,
    expectAck: Boolean = true
  ) {
    // Conversation and history messages wait their turn in order and are held while paused. Start
    // and finish messages are sent at once. Other types are not sent.
    when (asyncMessage.payload.type) {
      ConversationMsg,
      GetHistoryMsg -> messageManager.add(MessageJobData(asyncMessage, destination, timeout, retries, expectAck))
      StartChatMsg,
      FinishChatMsg -> {
        Log.v(TAG, "sending message ${asyncMessage.messageType} over parallel")
        messageManager.send(MessageJobData(asyncMessage, destination, timeout, retries, expectAck))
      }
    }
  }

  override fun destruct() {
    Log.v(TAG, "destruct:")
    // The listener is cleared first, so the teardown below notifies no one.
    chatListener = null
    if (stompClient.isConnected) unsubscribe()
    stompClient.release()
    messageManager.clear()
    missedFetchTimeout?.cancel()
    onMissedFetched = null
  }

  companion object {
    const val TAG = "AsyncSession"
    /**
     * The default wait, in millis, for acks and for the history response.
     */
    const val AckWaitTimeout = 6000L


    /**
     * The count passed to onMissedFetched when a replay has finished.
     */
    const val FetchDone = 0
    internal val HeartBeat = StompClient.defaultHeartBeat
    /**
     * Turns the callback-based HTTP request into a suspend call. A config is accepted only with
     * status "success" and a stompUrl, and is then merged into the given details. Every failure
     * comes back as ErrorException with code "503".
     */
    internal val defaultAsyncDetailsFetcher: suspend (AsyncDetails) -> AsyncDetails = { asyncDetails ->
      suspendCoroutine { continuation ->
        createRequest(asyncDetails).also { structure ->
          val error = structure.error
          val request = structure.data
          when {
            error != null -> continuation.resumeWithException(ErrorException(error))
            request != null -> DataManager.instance.fetchData(request, object : OnDataResponse<AsyncConfigResponse> {
              override fun onResponse(response: Response<AsyncConfigResponse>) {
                when {
                  response.error != null -> {
                    onError(response.error!!)
                  }
                  response.data != null -> {
                    response.data!!.run {
                      if (status == "success" && stompUrl != null) asyncDetails else null
                    }?.let {
                      Log.d(TAG, "Stomp config received successfully")
                      it.update(response.data!!)
                      continuation.resume(it)
                    } ?: run {
                      onError(NRError("503", response.data?.error ?: "Missing \"Stomp url\" "))
                    }
                  }
                  else -> {}
                }
              }

              override fun onError(error: NRError) {
                Log.e(TAG, "Error while receiving stomp config: $error")
                continuation.resumeWithException(ErrorException(NRError("503", error.description ?: error.reason)))
              }

              override val type: Type
                get() = AsyncConfigResponse::class.java
            })
          }
        }
      }
    }


    fun createRequest(asyncDetails: AsyncDetails): DataStructure<HttpRequest> {
      val (organizationId, endpoint) = AccessKey.parseKey(asyncDetails.apiKey)
      return when {
        // An organization id of 0 from parseKey is treated as a malformed key. No request is
        // built, and the error is returned instead.
        organizationId == 0L -> DataStructure(null, NRError("503", "malformed_access_key_error"))
        else -> DataStructure(ApiFactory.createGetAsyncConfigRequest(organizationId, asyncDetails.apiKey, EndpointConfig(endpoint ?: "", asyncDetails.domainPostfix), asyncDetails.language), null)
      }
    }

  }
}
