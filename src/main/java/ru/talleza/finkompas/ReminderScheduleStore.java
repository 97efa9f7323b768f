package ru.talleza.finkompas;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ReminderScheduleStore {
    private static final String FIELD = "obligationEncryptedV1";
    private static State cached;
    private static String cachedCipher;
    private static String cachedPackage;

    static final class State {
        final ReminderSchedulePolicy.Batch batch;
        final Set<String> sent;
        State(ReminderSchedulePolicy.Batch batch, Set<String> sent) {
            this.batch = batch;
            this.sent = Collections.unmodifiableSet(new HashSet<>(sent));
        }
        long next(long now, ZoneId zone) {
            long result = Long.MAX_VALUE;
            for (ReminderSchedulePolicy.Item item : batch.items) {
                if (!sent.contains(item.id)) result = Math.min(result, item.at(zone));
            }
            return result == Long.MAX_VALUE ? -1 : Math.max(now + 1000, result);
        }
        List<ReminderSchedulePolicy.Item> due(long now, ZoneId zone) {
            List<ReminderSchedulePolicy.Item> items = new ArrayList<>();
            for (ReminderSchedulePolicy.Item item : batch.items) {
                if (!sent.contains(item.id) && item.at(zone) <= now) items.add(item);
            }
            return items;
        }
    }

    private ReminderScheduleStore() {}

    private static String alias(Context context) { return context.getPackageName() + ".obligation-reminders-v1"; }
    private static byte[] aad(Context context) { return ("financial-compass-reminder-projection-v1\u0000" + context.getPackageName()).getBytes(StandardCharsets.UTF_8); }

    private static SecretKey key(Context context, boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = alias(context);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        if (!create) throw new IOException("Reminder key unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    static synchronized State read(Context context) throws Exception {
        String encoded = NativeReminders.string(NativeReminders.preferences(context), FIELD, "");
        if (encoded.isEmpty()) return null;
        if (encoded.equals(cachedCipher) && context.getPackageName().equals(cachedPackage)) return cached;
        if (encoded.length() > 524288) throw new IOException("Reminder size");
        byte[] envelope = Base64.decode(encoded, Base64.NO_WRAP);
        if (envelope.length < 29) throw new IOException("Reminder envelope");
        byte[] iv = Arrays.copyOfRange(envelope, 0, 12);
        byte[] ciphertext = Arrays.copyOfRange(envelope, 12, envelope.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(context, false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(context));
        String json = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        Map<String, Object> object = ReminderSchedulePolicy.object(ReminderSchedulePolicy.Json.read(json));
        ReminderSchedulePolicy.keys(object, "owner", "revision", "until", "items", "sent");
        ReminderSchedulePolicy.Batch batch = ReminderSchedulePolicy.batch(object, LocalDate.now(), true);
        Set<String> sent = new HashSet<>();
        for (Object value : ReminderSchedulePolicy.array(object.get("sent"))) {
            if (!sent.add(ReminderSchedulePolicy.hash(value))) throw new IOException("Reminder duplicate");
        }
        if (sent.size() > 512) throw new IOException("Reminder size");
        cached = new State(batch, sent);
        cachedCipher = encoded;
        cachedPackage = context.getPackageName();
        return cached;
    }

    static String serialize(State state) {
        return ReminderSchedulePolicy.serialize(state.batch, state.sent);
    }

    static synchronized void write(Context context, State state) throws Exception {
        byte[] plain = serialize(state).getBytes(StandardCharsets.UTF_8);
        if (plain.length > 262144) throw new IOException("Reminder size");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(context, true));
        cipher.updateAAD(aad(context));
        byte[] ciphertext = cipher.doFinal(plain);
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IOException("Reminder IV");
        byte[] envelope = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, envelope, 0, iv.length);
        System.arraycopy(ciphertext, 0, envelope, iv.length, ciphertext.length);
        SharedPreferences preferences = NativeReminders.preferences(context);
        String encoded = Base64.encodeToString(envelope, Base64.NO_WRAP);
        if (!NativeReminders.commit(preferences, preferences.edit().putString(FIELD, encoded), preferences.getAll())) {
            throw new IOException("Reminder write");
        }
        cached = state;
        cachedCipher = encoded;
        cachedPackage = context.getPackageName();
    }

    /**
     * Leaves an unchanged schedule (same owner, revision and horizon) as stored. Otherwise writes
     * the new batch, keeping the sent marks of its items when the owner is the same.
     */
    static synchronized void replace(Context context, ReminderSchedulePolicy.Batch batch) throws Exception {
        State current = null;
        try { current = read(context); } catch (Exception ignored) {}
        boolean sameSchedule = current != null
            && current.batch.owner.equals(batch.owner)
            && current.batch.revision.equals(batch.revision)
            && current.batch.until.equals(batch.until);
        if (sameSchedule) return;

        Set<String> sent = new HashSet<>();
        if (current != null && current.batch.owner.equals(batch.owner)) {
            for (ReminderSchedulePolicy.Item item : batch.items) {
                if (current.sent.contains(item.id)) sent.add(item.id);
            }
        }
        write(context, new State(batch, sent));
    }

    static synchronized void clear(Context context) throws IOException {
        SharedPreferences preferences = NativeReminders.preferences(context);
        if (!NativeReminders.commit(preferences, preferences.edit().remove(FIELD), preferences.getAll())) {
            throw new IOException("Reminder clear");
        }
        cached = null;
        cachedCipher = null;
        cachedPackage = null;
    }

    static synchronized void forgetMemory() {
        cached = null;
        cachedCipher = null;
        cachedPackage = null;
    }
}
