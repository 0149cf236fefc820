package com.zalnelia.forshared;

import static org.junit.Assert.assertEquals;

import com.zalnelia.utils.AppContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored server type is looked up in R.array.server_types by position: it picks the domain,
 * and a value not in the array counts as production.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServerTypeTest {

    @Before
    public void setUp() {
        AppContextWrapper.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedServerTypeSelectsTheDomain() {
        // With no stored value the type is PROD.
        assertEquals(Config.ServerType.PROD, Config.getServerUsed());

        Config.setServerUsed("TEST");
        assertEquals(Config.ServerType.TEST, Config.getServerUsed());
        assertEquals("cloud.test", Config.getDomainUrl());

        // DEV's domain is TEST's with a "dev." prefix.
        Config.setServerUsed("DEV");
        assertEquals("dev.cloud.test", Config.getDomainUrl());

        // "STAGING" is not in R.array.server_types, so it reads back as PROD with PROD's domain.
        Config.setServerUsed("STAGING");
        assertEquals(Config.ServerType.PROD, Config.getServerUsed());
        assertEquals("", Config.getDomainUrl());
    }
}
