/*
 * Hands the widget host a new ScoresRemoteViewsFactory per request, built with this service as
 * context, the request intent (carrying the widget id) and the shared factory from ScoresFactory.
 */
package com.sytezo.scoreswidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ScoresRemoteViewsService extends RemoteViewsService {

    private final IScoresFactory factory;

    public ScoresRemoteViewsService() {
        super();

        factory = ScoresFactory.getInstance();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScoresRemoteViewsFactory(this, intent, factory);
    }
}
