package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for firebase-messaging's FirebaseMessaging (compiled over the served AAR's class of the
 * same name): the real one gets its token from Firebase's servers through Google Play services on
 * the device, with the app's Firebase project settings, none of which can be had here. This one is
 * the device's side only: a token made on the device once per process, and topic subscriptions
 * that check the topic's name, both answered through play-services-tasks Tasks. Only the members
 * the app calls.
 */
public class FirebaseMessaging {

	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
	private static FirebaseMessaging instance;

	private final String token = UUID.randomUUID().toString();

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}

	/** A name with the "/topics/" prefix is taken without it; an invalid name fails the task. */
	public Task<Void> subscribeToTopic(String topic) {
		String name = topic != null && topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
		if (name == null || !TOPIC_NAME.matcher(name).matches()) {
			return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		}
		return Tasks.forResult(null);
	}
}
