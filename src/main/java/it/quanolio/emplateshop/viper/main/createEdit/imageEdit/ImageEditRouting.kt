package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.app.Activity
import android.content.Intent

import e.g.a.a.d.a

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Media

class ImageEditRouting : a<Activity>(), ImageEditContract.Routing {

  override fun finishWithNoResult() {
    relatedContext?.finish()
  }

  override fun finishWithResult(media: Media) {
    // Result must be set before finish for the caller to receive it.
    relatedContext?.setResult(Activity.RESULT_OK, Intent().putExtra(IntentKeys.IMAGE_RESULT.name, media))
    relatedContext?.finish()
  }
}
