package cn.dradaria.neoshare.repository;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CancelableRegistryTest {

    private final List<String> delivered = new ArrayList<>();

    @Test
    public void resultsReachTheCallerInEitherFormUntilTheRegistryCancelsTheRequest() {
        CancellableCallback<String> feeds = new CancellableCallback<>(new DataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                delivered.add("feeds " + data);
            }

            @Override
            public void onFailure(Exception e) {
                delivered.add("feeds failed");
            }
        });
        CancellableCallback<String> letters = new CancellableCallback<>(new RepositoryCallback<String>() {
            @Override
            public void onSuccess3(String data) {
                delivered.add("letters " + data);
            }

            @Override
            public void onFailure(Exception e) {
                delivered.add("letters failed");
            }
        });
        CancelableRegistry registry = new CancelableRegistry();
        registry.register(feeds);
        registry.register(letters);

        feeds.notifySuccess("page 1");
        letters.onFailure(new RepositoryException());
        registry.cancelAll();
        feeds.notifySuccess("page 2");
        letters.notifySuccess("late");

        assertEquals(Arrays.asList("feeds page 1", "letters failed"), delivered);
    }
}
