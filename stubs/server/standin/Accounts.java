/*
 * Stand-in server (see README): users and sessions. Sign-in and sign-out (Minions), activation
 * (LNWInterface 0x0104 with the SMS and e-mail codes of 0x0301 and 0x0302), the profile picture
 * (0x0701), and the user queries SST001, SST002, 1SST010 and 1DST010.
 */
package standin;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFMinions;

final class Accounts {
    private static final SecureRandom random = new SecureRandom();
    /** Codes one phone number or address may ask for in a day. */
    private static final int CODES_PER_DAY = 5;

    private Accounts() {
    }

    static void register(StandInServer server) {
        server.packets.put(OZFMinions.OZFMinionsID, (payload, session) -> minions(server.store(), new OZFMinions(payload), session));
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDSMSAuthCodeRequest, call -> {
            String phone = call.arg(0).trim();
            String digits = phone.replace("-", "");
            if (!digits.matches("\\+[0-9]{6,14}")) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeAuthPhonenumber);
            }
            return code(call.store(), digits);
        });
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDEmailAuthCodeRequest, call -> {
            String email = call.arg(0).trim().toLowerCase(Locale.ROOT);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeAuthFail);
            }
            return code(call.store(), email);
        });
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDActivate, Accounts::activate);
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDProfileImageUpdate, call -> {
            int user = call.user(OZFLNWInterface.OZFLNWInterfaceErrorCodeSession);
            if (call.store().value("SELECT file_seq FROM files WHERE path = ?", call.arg(1)) == null) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
            }
            call.store().update("UPDATE users SET profile_url = ? WHERE user_seq = ?", "file/" + call.arg(1), user);
            return Collections.emptyList();
        });

        server.queries.put("0SST001", call -> {
            String nickname = call.arg(0).trim();
            for (List<String> word : call.store().table("SELECT word FROM blocked_words")) {
                if (nickname.toLowerCase(Locale.ROOT).contains(word.get(0).toLowerCase(Locale.ROOT))) {
                    throw new Call.Refusal(31);
                }
            }
            return call.store().table("SELECT client_only FROM users WHERE nickname = ?", nickname);
        });
        server.queries.put("0SST002", call -> call.store().table(
                "SELECT client_only, nickname FROM users WHERE LOWER(email) = LOWER(?)", call.arg(0).trim()));
        server.queries.put("1SST010", call -> call.store().table(
                "SELECT user_id, '', nickname, '', country_code, '', '', contents_lang, '', '', email, '', profile_url, '',"
                        + " signin_30d, signin_days, point, client_only FROM users WHERE user_seq = ?", call.user(514)));
        server.queries.put("1DST010", call -> {
            call.store().update("DELETE FROM user_locations WHERE user_seq = ?", call.user(514));
            return Collections.emptyList();
        });
    }

    private static byte[] minions(Store store, OZFMinions request, Session session) {
        OZFMinions reply = new OZFMinions();
        if (request.getFunctionID() == OZFMinions.OZFMinionsFunctionIDSignOut) {
            session.userSeq = null;
            reply.setFunctionID(OZFMinions.OZFMinionsFunctionIDResponse);
            return reply.getPacket();
        }
        // A refusal is a Response with the error code; a sign-in gives the user's info.
        reply.setFunctionID(OZFMinions.OZFMinionsFunctionIDResponse);
        if (request.getFunctionID() != OZFMinions.OZFMinionsFunctionIDSignIn) {
            reply.setErrorCode(OZFMinions.OZFMinionsErrorCodeInvalidFunctionID);
            return reply.getPacket();
        }

        List<String> user = store.row(request.getUseNickname()
                ? "SELECT user_seq, pin, client_only FROM users WHERE nickname = ?"
                : "SELECT user_seq, password, client_only FROM users WHERE user_id = ? AND client_only = '0'", request.getIdentifier());
        if (user == null) {
            reply.setErrorCode(OZFMinions.OZFMinionsErrorCodeNotFound);
        } else if (request.getUseNickname() && "0".equals(user.get(2))) {
            // A web account signs in with its web ID, not by nickname and PIN.
            reply.setErrorCode(OZFMinions.OZFMinionsErrorCodeMethodNotAllowed);
        } else if (!user.get(1).equals(request.getPassword())) {
            reply.setErrorCode(OZFMinions.OZFMinionsErrorCodeInvalidValue);
        }
        if (reply.getErrorCode() != OZFMinions.OZFMinionsErrorCodeNone) {
            session.userSeq = null;
            return reply.getPacket();
        }

        int userSeq = Integer.parseInt(user.get(0));
        String today = Store.now().substring(0, 10);
        store.update("UPDATE users SET signin_days = signin_days + 1, signin_30d = LEAST(signin_30d + 1, 30), last_signin = ?"
                + " WHERE user_seq = ? AND last_signin <> ?", today, userSeq, today);
        session.userSeq = userSeq;
        List<String> info = store.row("SELECT user_seq, user_id, nickname, name, client_only, contents_lang, country_code, profile_url"
                + " FROM users WHERE user_seq = ?", userSeq);
        reply.setFunctionID(OZFMinions.OZFMinionsFunctionIDUserInfo);
        reply.setClientID(userSeq);
        reply.setUserSeq(userSeq);
        reply.setIdentifier(info.get(1));
        reply.setUserNickname(info.get(2));
        reply.setUserName(info.get(3));
        reply.setMobileOnly("1".equals(info.get(4)));
        reply.setUserLanguageCode(info.get(5));
        reply.setUserCountryCode(info.get(6));
        reply.setProfileImagePath(info.get(7));
        return reply.getPacket();
    }

    /** A fresh code for a phone number or address, at most CODES_PER_DAY a day. */
    private static List<String> code(Store store, String target) throws Call.Refusal {
        String dayAgo = Store.date(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        int sent = Integer.parseInt(store.value("SELECT COUNT(*) FROM auth_codes WHERE target = ? AND created > ?", target, dayAgo));
        if (sent >= CODES_PER_DAY) {
            throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeAuthOvercount);
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        store.insert("INSERT INTO auth_codes (target, code, created) VALUES (?, ?, ?)", target, code, Store.now());
        return Collections.singletonList(code);
    }

    /**
     * [reactivate "1"/"0", nickname, PIN, phone, e-mail, ISO3 country, language]: creates an app user,
     * or gives an existing app user a new PIN when the phone number or address is the one it has.
     */
    private static List<String> activate(Call call) throws Call.Refusal {
        Store store = call.store();
        String nickname = call.arg(1).trim();
        String pin = call.arg(2);
        String phone = call.arg(3).replace("-", "");
        String email = call.arg(4).trim().toLowerCase(Locale.ROOT);
        if (nickname.isEmpty() || !pin.matches("[0-9]{4,}") || (phone.isEmpty() && email.isEmpty())) {
            throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
        }
        String country = iso2(call.arg(5));
        String language = call.arg(6).toLowerCase(Locale.ROOT);
        List<String> user = store.row("SELECT user_seq, client_only, phone, email FROM users WHERE nickname = ?", nickname);

        if ("1".equals(call.arg(0))) {
            boolean sameOwner = user != null && "1".equals(user.get(1))
                    && (phone.isEmpty() ? email.equals(user.get(3)) : phone.equals(user.get(2)));
            if (!sameOwner) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeSignin);
            }
            store.update("UPDATE users SET pin = ?, country_code = ?, contents_lang = ? WHERE user_seq = ?", pin, country, language, user.get(0));
        } else {
            if (user != null) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeSignin);
            }
            store.insert("INSERT INTO users (nickname, pin, phone, email, country_code, contents_lang) VALUES (?, ?, ?, ?, ?, ?)",
                    nickname, pin, phone, email, country, language);
        }
        return Collections.emptyList();
    }

    private static String iso2(String iso3) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getISO3Country().equalsIgnoreCase(iso3)) {
                return code;
            }
        }
        return "";
    }
}
