package com.velnenor.home.search

import com.velnenor.home.model.Model

internal class StoreModelRunnable(private val helper: SearchAdapterHelper, val model: Model, val flags: Int) : Runnable {

    override fun run() {
        // Skips the work when clearModel ran after this runnable was posted.
        if (helper.mAreModelsStored) {
            helper.storeModel(model, flags)
            // Something in the model may have changed, notify the adapter about this change
            helper.notifySearchUpdateListeners()
        }
    }
}
