/*
 * Declares four callbacks; only onRight receives the triggering View.
 */
package org.privevio.lib.listener;

import android.view.View;

public interface HomeHeaderActionBarListener {

    void onRight(View view);

    void onActionSearch();

    void onSyncRefresh();

    void onPersonal();


}
