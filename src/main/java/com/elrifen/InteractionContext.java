package com.elrifen;

import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * What a plug-in knows of the interaction it runs for. Its parameters are those of the chosen
 * locale.
 */
public interface InteractionContext {
    Connection getConnection(String id);

    String getDialogueId();

    String getDialogueName();

    String getInteractionId();

    String getInteractionTypeId();

    String getName();

    Map<String, List<String>> getParameters();

    String getPluginType();

    String getPositionIdentifier();

    String getPositionName();

    View getView();
}
