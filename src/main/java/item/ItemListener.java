/*
 * Callback told when an item is added under an id or removed by that id.
 */
package item;

import androidx.annotation.NonNull;

import model.Item;

public interface ItemListener {
    void onItemAdded(@NonNull String id, @NonNull Item item);

    void onItemRemoved(@NonNull String id);
}
