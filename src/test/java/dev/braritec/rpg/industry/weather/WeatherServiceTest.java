/*
 * Checks the local weather help document (WeatherService.document): its sections and the
 * configured ritual costs.
 */
package dev.braritec.rpg.industry.weather;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class WeatherServiceTest {
    /* The cost line carries the weather settings between the knowledge and limits sections. */
    @Test
    void document() {
        String text = WeatherService.document(TestServer.host().player()).getString();
        assertTrue(text.contains("weather.braritec_rpg.knowledge\n\nweather.braritec_rpg.costs[2, 2, 6, 2.0, 10.0, 3, 60]\n\nweather.braritec_rpg.limits"), text);
    }
}
