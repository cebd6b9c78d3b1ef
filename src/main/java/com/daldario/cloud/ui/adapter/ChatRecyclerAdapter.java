/*
 * Feeds a RecyclerView from one list of ChatElement objects, and each list change is paired with a
 * matching notify call. getItemViewType passes each element's encoded value to onCreateViewHolder,
 * which decodes it into an element type that picks the view holder and a scope that picks the
 * controller. New single elements go in front of any sticky elements at the tail, while history
 * batches go to the head or the tail depending on newToOldDisplay. setLoading puts a placeholder
 * row into the list; addElement and updateElement refuse to act until setLoading(false) takes it
 * out.
 */
package com.daldario.cloud.ui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.cloud.core.model.StatementScope;
import com.daldario.cloud.core.utils.UtilityMethodsKt;
import com.daldario.cloud.ui.structure.configuration.ChatElementsUIProvider;
import com.daldario.cloud.ui.structure.elements.ChatElement;
import com.daldario.cloud.ui.structure.elements.CollectionsMethodsKt;
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory;
import com.daldario.cloud.ui.structure.elements.StickyElement;
import com.daldario.cloud.ui.structure.feedback.FeedbackViewHolder;
import com.daldario.cloud.ui.viewholder.DatestampHeaderViewHolder;
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder;
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder;
import com.daldario.cloud.ui.viewholder.controllers.UIElementController;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

@SuppressWarnings("unused")
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatComponentViewHolder> {
    /**
     * Backing list for every row, including the loading placeholder; removeByPredicate casts it to
     * ArrayList, so it must stay an ArrayList.
     */
    protected final List<ChatElement> chatElements = new ArrayList<>();
    /**
     * True by default; makes addItems prepend history and getInsertionPosition return 0.
     */
    protected boolean newToOldDisplay = true;
    /**
     * The factory-only constructor runs after the field initialiser, so it always sets this to
     * Integer.MAX_VALUE; the copying constructor leaves it at 0.
     */
    protected int lastHistoryPosition;
    protected ElementControllerFactory elementControllerFactory;
    /**
     * View type for the loading row; parseViewType passes it through without decoding.
     */
    static final int TYPE_PROGRESS = 1111;

    private boolean loading = false;
    private int loadingPosition;

    /**
     * Placeholder row added by setLoading. It reports itself removable, so canAddElement never
     * checks it for duplicates and getLastUnremovablePosition skips it.
     */
    private ChatElement dummyElement = new ChatElement(ChatElement.UndefinedElement, StatementScope.UnknownScope) {
        @Override
        public boolean isRemovable() {
            return true;
        }
    };

    /**
     * Copies only the element references; loading state and lastHistoryPosition are not taken over
     * from the source adapter.
     */
    public ChatRecyclerAdapter(ChatRecyclerAdapter chatRecyclerAdapter, ElementControllerFactory controllerFactory) {
        chatElements.addAll(chatRecyclerAdapter.chatElements);
        elementControllerFactory = controllerFactory;
    }

    public ChatRecyclerAdapter(ElementControllerFactory controllerFactory) {
        elementControllerFactory = controllerFactory;
        lastHistoryPosition = newToOldDisplay ? Integer.MAX_VALUE : -1;
    }

    /**
     * Bounds come from getItemCount, so a list that holds only the placeholder rejects every
     * position. A null type removes unconditionally; otherwise the row's view type must match, and
     * TYPE_PROGRESS matches the placeholder while loading.
     */
    public void removeElement(int position, Integer elementType) {
        if (getItemCount() <= position || position < 0) {
            return;
        }
        if (elementType != null) {
            if (getItemViewType(position) == elementType) {
                Log.d("quick", "removing item on " + position);
                removeElement(position);
            } else {
                Log.d("quick", "item at position is not matching type " + elementType.toString());
            }
        } else {
            Log.d("quick", "removing item on " + position);
            removeElement(position);
        }
    }

    public synchronized void removeElement(int position) {
        if (position < 0 || position >= chatElements.size()) {
            return;
        }
        chatElements.remove(position);
        Log.d("quick", "item removed on " + position);
        notifyItemRemoved(position);
    }

    /**
     * Counts only the unbroken run of StickyElements at the end of the list. For [A, S1, B, S2,
     * S3] the result is 2, because B stops the scan.
     */
    protected int countStickyElements() {
        int result = 0;
        for (int i = chatElements.size() - 1; i >= 0; i--) {
            if (chatElements.get(i) instanceof StickyElement) {
                result++;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Removable elements are always accepted, and so is anything added to an empty list. Otherwise
     * an element is accepted only when the lookup by its id and element type returns -1.
     */
    protected boolean canAddElement(ChatElement chatElement) {
        int count = chatElements.size();
        if (count > 0 && !chatElement.isRemovable()) {
            Log.d("recycler", "checking insertion of element id: " + chatElement.getEId() + ", timestamp: " + chatElement.timestamp());
            return CollectionsMethodsKt.indexOfLast(chatElements, chatElement.getEId(), chatElement.elementType()) == -1;
        }
        return true;
    }

    /**
     * Returns -1 when loading or rejected, otherwise the insert index. A sticky element is
     * appended; any other element goes before the trailing sticky run, so with 5 elements whose
     * last 2 are sticky it lands at 3.
     */
    public int addElement(ChatElement chatElement) {
        if (isLoading() || !canAddElement(chatElement)) {
            return -1;
        } else {
            int i = chatElements.size();
            if (!(chatElement instanceof StickyElement)) {
                i -= countStickyElements();
            }
            chatElements.add(i, chatElement);
            notifyItemInserted(i);
            Log.d("quick", "item inserted on " + i);
            return i;
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ChatComponentViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    /**
     * Besides stopping animations, clear() lets the holder release whatever it held before it is
     * rebound to another element.
     */
    @Override
    public void onViewRecycled(@NonNull ChatComponentViewHolder holder) {
        holder.itemView.clearAnimation();
        holder.clear();
    }

    /**
     * The controller is chosen from the scope encoded in the raw view type, while
     * onCreateViewHolder uses the decoded element type to choose the holder.
     */
    protected UIElementController produceController(int viewType) {
        return elementControllerFactory.produceController(ChatElement.valueToScope(viewType));
    }

    protected int parseViewType(int viewType) {
        switch (viewType) {
            case TYPE_PROGRESS:
                return TYPE_PROGRESS;
            default:
                return ChatElement.valueToType(viewType);
        }
    }

    /**
     * Each element type gets its holder from the UI provider for that type. System and removable
     * system messages share one provider, which receives elementType to tell them apart. An
     * unknown type yields a disabled TextView row with fixed text instead of throwing.
     */
    @NonNull
    @Override
    public ChatComponentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int elementType = parseViewType(viewType);
        UIElementController controller = produceController(viewType);
        ChatElementsUIProvider uiProvider = controller.getElementUIProvider();
        switch (elementType) {
            case ChatElement.DatestampElement:
                return new DatestampHeaderViewHolder(uiProvider.internal_getDatestampUIProvider()
                        .getOverrideFactory().create(parent.getContext(), parent), controller);
            case ChatElement.OutgoingElement:
                return uiProvider.getOutgoingUIProvider().internal_getOutgoingViewHolder(parent.getContext(), controller);
            case ChatElement.IncomingElement:
                return uiProvider.getIncomingUIProvider().internal_getIncomingViewHolder(parent.getContext(), controller);
            case ChatElement.CarouselElement:
                return uiProvider.getIncomingUIProvider().internal_getIncomingCarouselViewHolder(parent.getContext(), controller);
            case ChatElement.FeedbackElement:
                return new FeedbackViewHolder(uiProvider.getIncomingUIProvider().getFeedbackUIProvider()
                        .getOverrideFactory()
                        .create(parent.getContext(), controller.getFeedbackConfiguration().getType()), controller);
            case ChatElement.QuickOptionsElement:
                return uiProvider.getIncomingUIProvider().getQuickOptionsUIProvider()
                        .internal_getQuickOptionsViewHolder(parent.getContext(), controller);
            case ChatElement.SystemMessageElement:
            case ChatElement.RemovableSystemMessageElement:
                return uiProvider.getSystemUIProvider().internal_getSystemViewHolder(parent.getContext(), elementType, controller);
            case ChatElement.UploadElement:
                return uiProvider.getUploadUIProvider().internal_getOutgoingViewHolder(parent.getContext(), controller);

            case TYPE_PROGRESS:
                // The loading row inflates the layout resource given by the override factory's
                // waitingProgressInfo.
                return uiProvider.internal_getProgressViewHolder(inflate(uiProvider.getOverrideFactory().waitingProgressInfo().getLayoutRes(), parent));

            default:
                Log.w("ChatRecycler", "onCreateViewHolder: Unknown chat element");
                return new ChatComponentViewHolder(UtilityMethodsKt.jApply(
                        new TextView(parent.getContext()), it -> {
                    it.setText("UNKNOWN_ELEMENT_MESSAGE");
                    return Unit.INSTANCE;
                })) {
                    @Override
                    public boolean isEnabled() {
                        return false;
                    }
                };
        }
    }

    protected View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatComponentViewHolder holder, int position) {
        // Element holders also get the last unremovable position so they can compare their own
        // position with it; other holders, such as the loading row, bind without data.
        if (holder instanceof ChatElementViewHolder) {
            ((ChatElementViewHolder) holder).bind(chatElements.get(position), position, getLastUnremovablePosition());
        } else {
            holder.bind();
        }
    }

    /**
     * Returns lastHistoryPosition as set by the chosen method.
     */
    public int addItems(List<? extends ChatElement> items) {
        return newToOldDisplay ?
                addOlderItems(items) :
                addNewerItems(items);
    }

    /**
     * Appends after every current row, ignoring sticky elements and the placeholder. With 4 rows
     * and 3 items, the batch fills 4 to 6 and lastHistoryPosition becomes 7.
     */
    public int addNewerItems(List<? extends ChatElement> items) {
        final int offset = chatElements.size();
        addElements(offset, items);
        lastHistoryPosition = offset + items.size();
        notifyItemRangeInserted(offset, items.size());
        return lastHistoryPosition;
    }

    /**
     * The returned count is ignored by both callers in this class.
     */
    protected int addElements(int offset, List<? extends ChatElement> items) {
        chatElements.addAll(offset, items);
        return items.size();
    }

    /**
     * Prepends the batch, so lastHistoryPosition is the first index after the history; 3 items
     * take positions 0 to 2 and the value is 3.
     */
    public int addOlderItems(List<? extends ChatElement> items) {
        addElements(0, items);
        lastHistoryPosition = items.size();
        notifyItemRangeInserted(0, items.size());
        return lastHistoryPosition;
    }

    /**
     * The placeholder goes at the head when newToOldDisplay is true, otherwise at the tail.
     */
    public synchronized void setLoading(boolean loading) {
        setLoading(loading, getInsertionPosition());
    }

    /**
     * Only a change of state acts: false to true inserts the placeholder at position and records
     * that index, and true to false removes the row at the recorded index. Calling it twice with
     * the same value does nothing. Removal goes by the recorded index, not by the placeholder's
     * identity, so changes that shift rows while loading move the placeholder away from that
     * index. The removal log prints the position argument, not loadingPosition.
     */
    public synchronized void setLoading(boolean loading, int position) {
        final boolean wasLoading = this.loading;
        this.loading = loading;
        if (loading && !wasLoading) {
            loadingPosition = position;
            Log.d("History", "adding dummy to position " + position + ", loading " + this.loading);
            chatElements.add(position, dummyElement);
            notifyItemInserted(position);
        } else if (!loading && wasLoading && loadingPosition >= 0 && loadingPosition < chatElements.size()) {
            Log.v("History", "removing dummy from position " + position + ", loading " + this.loading);
            chatElements.remove(loadingPosition);
            notifyItemRemoved(loadingPosition);
        }
    }

    @Override
    public long getItemId(int position) {
        ChatElement chatElement = chatElements.get(position);
        long id = 0;
        if (chatElement != null) {
            // Ids come from the hash of the element id, so two different ids can share an item id;
            // a null element falls back to its position.
            id = chatElement.getEId().hashCode();
        } else {
            id = position;
        }
        Log.v("ChatFragment", "recyclerAdapter:getItemId: on position = " + position + ", id = " + id);
        return id;
    }

    public boolean isLoading() {
        Log.v("ChatFragment", "isLoading: "+loading);
        return loading;
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder row is recognised by its recorded index, not by its content.
        if (loading && position == loadingPosition) {
            return TYPE_PROGRESS;
        }
        // The encoded value is split by ChatElement.valueToType and valueToScope in
        // onCreateViewHolder.
        return chatElements.get(position).elementValue();
    }

    public int getInsertionPosition() {
        return newToOldDisplay ? 0 : chatElements.size();
    }

    @Override
    public int getItemCount() {
        final int count = chatElements.size();
        // A list holding only the placeholder reports 0 rows, so an empty chat shows no loading
        // row. With any other element present, the placeholder is counted.
        return count == 1 ? chatElements.get(0).equals(dummyElement) ? 0 : count : count;
    }

    /**
     * -1 when getItemCount is 0 or when no non-null element is unremovable, following Kotlin's
     * indexOfLast.
     */
    private int getLastUnremovablePosition() {
        return getItemCount() == 0 ? -1
                : CollectionsKt.indexOfLast(chatElements, it -> it != null && !it.isRemovable());
    }

    public ChatElement getItemAt(int position) {
        // Returns null for positions at or past the end of the list.
        return chatElements.size() > position ? chatElements.get(position) : null;
    }

    public ChatElement removeElement(String id) {
        // The last element matching the id is taken, so with duplicates only the newest position
        // is removed.
        Pair<Integer, ChatElement> item = CollectionsMethodsKt.findIndexedLastElement(chatElements, id);
        if (item != null) {
            // The int cast selects List.remove(int index); an Integer argument would call
            // remove(Object) and remove nothing.
            chatElements.remove((int) item.getFirst());
            notifyItemRemoved(item.getFirst());
            return item.getSecond();
        }
        return null;
    }

    public ChatElement getElement(String id) {
        Pair<Integer, ChatElement> item = CollectionsMethodsKt.findIndexedLastElement(chatElements, id);
        if (item != null) {
            return item.getSecond();
        }
        return null;
    }

    /**
     * Refused while loading. A null newElement leaves the element in place and only rebinds it.
     * Returns true whenever the id is found.
     */
    public boolean updateElement(String elementId, ChatElement newElement) {
        if (isLoading()) {
            return false;
        }
        final int itemPosition = CollectionsMethodsKt.indexOfLast(chatElements, elementId);
        if (itemPosition > -1) {
            if (newElement != null) {
                Log.v("ChatFragment", "updateElement: switching element on "+itemPosition+" with element [id:"+newElement.getEId()+"]");
                chatElements.set(itemPosition, newElement);
            }
            notifyItemChanged(itemPosition);
            return true;
        } else {
            Log.e("ChatFragment", "updateElement: element [" + elementId + "] was not found");
            return false;
        }
    }

    public void removeByPredicate(Function1<? super ChatElement, Boolean> predicate) {
        CollectionsMethodsKt.clean((ArrayList<ChatElement>) chatElements, predicate);
        // A full refresh is needed because the removed positions are not tracked.
        notifyDataSetChanged();
    }

    public void refresh(int removePosition) {
        final int totalCount = chatElements.size();
        if (totalCount > 0) {
            // Starts two rows before removePosition, clamped at 0, and runs to the end. With
            // removePosition 5 and 10 elements, the range is 3 with count 7.
            final int fromPosition = removePosition > 1 ? removePosition - 2 : 0;
            notifyItemRangeChanged(fromPosition, totalCount - fromPosition);
        }
    }

    /**
     * Replaces every row, including any placeholder, while loading and loadingPosition keep their
     * old values.
     */
    public void update(List<? extends ChatElement> newItems) {
        chatElements.clear();
        chatElements.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents without any notify call, so the caller must tell the RecyclerView; an
     * empty list returns 0 because addAll then reports no change.
     */
    public int amend(List<? extends ChatElement> newItems) {
        chatElements.clear();
        return chatElements.addAll(newItems) ? newItems.size() : 0;
    }
}
