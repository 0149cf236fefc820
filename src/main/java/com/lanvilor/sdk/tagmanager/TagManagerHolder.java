/*
 * Reads a comma-separated host list from a Google Tag Manager container and returns it as a list
 * of trimmed, non-empty names. getAuxServers loads the container named by a string resource, with
 * a bundled raw resource as the default, waits for it and hands the aux_hosts value to
 * parseAuxHosts.
 */
package com.lanvilor.sdk.tagmanager;

import android.content.Context;
import android.text.TextUtils;

import com.lanvilor.sdk.R;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TagManagerHolder {

    private static final String AUX_HOSTS = "aux_hosts";

    /**
     * Blocks the calling thread for up to 10 seconds while the container loads.
     */
    public static List<String> getAuxServers(final Context context) {
        final String containerId = context.getString(R.string.sdk_tag_manager_key);

        final TagManager tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);

        final PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferNonDefault(
                containerId, R.raw.sdk_tag_manager_file);

        final ContainerHolder containerHolder = pendingResult.await(10, TimeUnit.SECONDS);
        final Container container = containerHolder.getContainer();

        String hosts = container.getString(AUX_HOSTS);

        return parseAuxHosts(hosts);
    }


    /**
     * A null value gives an empty list; for "a, ,b " the split yields "a", " " and "b ", and
     * trimming then drops the blank piece, giving [a, b].
     */
    private static List<String> parseAuxHosts(String hosts) {
        List<String> result = new LinkedList<>();
        if (hosts == null) {
            return result;
        }

        String[] split = hosts.split(",");
        for (String host : split) {
            host = host.trim();
            if (!TextUtils.isEmpty(host)) {
                result.add(host);
            }
        }

        return result;
    }
}
