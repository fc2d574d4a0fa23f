/*
 * Turns HTTP requests into JSON commands for the BLNetwork library and writes the result back as
 * JSON, or as JSONP when a valid callback name is given. After an optional Basic-auth check, a GET
 * is turned into a command from a `/code/<name>` or `/<mac>/code/<name>` path, a
 * `/<mac>/temperature` path or a `cmd` query parameter. A POST takes the command from a form field
 * `cmd` or from the raw body. The command's apiId then picks either a local action, for ids 1000
 * to 1011, or passthrough to BLNetwork. Local actions share the stored codes in the `Code` table,
 * the device registry held by RMBridgeService, and the persisted device list.
 */
package de.fentelix.android.rmbridge.httpserver.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import de.fentelix.android.rmbridge.Constants;
import de.fentelix.android.rmbridge.R;
import de.fentelix.android.rmbridge.RMBridgeService;
import de.fentelix.android.rmbridge.api.AddCodes;
import de.fentelix.android.rmbridge.api.BLDevice;
import de.fentelix.android.rmbridge.api.CodeResult;
import de.fentelix.android.rmbridge.api.CommandResult;
import de.fentelix.android.rmbridge.api.DeleteCode;
import de.fentelix.android.rmbridge.api.FreqScan;
import de.fentelix.android.rmbridge.api.FreqScanCancel;
import de.fentelix.android.rmbridge.api.FreqScanStatus;
import de.fentelix.android.rmbridge.api.FreqScanStatusResult;
import de.fentelix.android.rmbridge.api.GetCode;
import de.fentelix.android.rmbridge.api.LearnCode;
import de.fentelix.android.rmbridge.api.ListCodes;
import de.fentelix.android.rmbridge.api.SendCode;
import de.fentelix.android.rmbridge.api.Temperature;
import de.fentelix.android.rmbridge.entity.Code;
import de.fentelix.android.rmbridge.util.BLUtil;
import de.fentelix.android.rmbridge.util.CodesUtil;
import de.fentelix.android.rmbridge.util.PersistUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class HttpRMHandler implements HttpRequestHandler {

    /**
     * Accepts a JavaScript identifier or a dotted chain of them, such as `app.cb_1`; `1cb`, `cb()`
     * and the empty string do not match, so only such names are ever written in front of the JSON.
     */
    private static final Pattern CALLBACK_PATTERN =
            Pattern.compile("[a-zA-Z_$][0-9a-zA-Z_$]*(\\.[a-zA-Z_$][0-9a-zA-Z_$]*)*");

    /**
     * Used to read preferences and the app name for the auth realm, to get the BLNetwork instance
     * and to remove devices from it.
     */
    private Context context;

    public HttpRMHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {

        Gson gson = new Gson();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean checkAuth = prefs.getBoolean("enableAuth", false);

        // Auth is checked only when the `enableAuth` preference is on, with the stored user and
        // password or the defaults from Constants; if the check fails, this method writes no
        // response of its own.
        if (!checkAuth || BasicAuthentication.auth(httpRequest, httpResponse, context.getString(R.string.app_name),
                prefs.getString("authUser", Constants.DEFAULT_AUTH_USER),
                prefs.getString("authPasswd", Constants.DEFAULT_AUTH_PASSWD))) {

            // The method is upper-cased with `Locale.ROOT` so that `get` or `post` from a client
            // match, whatever the device locale.
            String method = httpRequest.getRequestLine().getMethod().toUpperCase(Locale.ROOT);
            String cmd = null;
            String callback = null;
            String out = null;

            try {
                boolean jsonp = false;
                // A DAO for the `Code` table is built on each request from the service's shared
                // connection source; cases 1003, 1004 and 1005 and the code shortcut all use it.
                Dao<Code, String> codeDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Code.class);
                if (method.equals("GET")) {
                    String requestLine = httpRequest.getRequestLine().getUri();
                    // Colons are percent-encoded only for this parse, and `getQueryParameter`
                    // decodes them back. The shortcut patterns below still match against the raw
                    // `requestLine`, colons included.
                    Uri uri = Uri.parse(requestLine.replaceAll(":", "%3A"));
                    callback = uri.getQueryParameter("callback");
                    if (callback == null) {
                        callback = uri.getQueryParameter("jsonp");
                    }
                    // Either `callback` or, failing that, `jsonp` names the wrapper; a name that
                    // fails `CALLBACK_PATTERN` silently turns JSONP off instead of failing the
                    // request.
                    if (callback != null && callback.length() > 0
                            && CALLBACK_PATTERN.matcher(callback).matches()) {
                        jsonp = true;
                    } else {
                        jsonp = false;
                    }
                    String codeShortcut = null;
                    String macOverride = null;
                    if (requestLine.startsWith("/code/")) {
                        // With `/code/tv%20on?jsonp=f` the replacement keeps `tv%20on`, and
                        // decoding gives the stored name `tv on`.
                        codeShortcut = Uri.decode(requestLine.replaceAll("/code/([^?]*).*", "$1"));
                    }
                    // With `/aa:bb:cc:dd:ee:ff/code/power?x=1`, group 1 is the MAC
                    // `aa:bb:cc:dd:ee:ff` and group 3 is `power`; group 2 only holds the last
                    // `xx:` pair of the repetition.
                    Pattern pat = Pattern.compile("/(([0-9a-zA-Z]{2}[:]){5}[0-9a-zA-Z]{2})/code/([^?]*).*");
                    Matcher m = pat.matcher(requestLine);
                    if (m.matches()) {
                        macOverride = m.group(1);
                        codeShortcut = Uri.decode(m.group(3));
                    }

                    boolean tempShortcut = false;
                    // Matches `/aa:bb:cc:dd:ee:ff/temperature` with or without a query string; any
                    // further path after `temperature` does not match.
                    Pattern patTemp = Pattern.compile("/(([0-9a-zA-Z]{2}[:]){5}[0-9a-zA-Z]{2})/temperature(\\?.*)?$");
                    Matcher mTemp = patTemp.matcher(requestLine);
                    if (mTemp.matches()) {
                        macOverride = mTemp.group(1);
                        tempShortcut = true;
                    }

                    // A code shortcut wins over the temperature shortcut, and both win over a
                    // `cmd` query parameter, which is read only when neither path form matched.
                    if (codeShortcut != null) {
                        Code code = codeDao.queryForId(codeShortcut);
                        if (code != null) {
                            // A MAC in the path overrides the MAC stored with the code, so one
                            // stored code can be sent through another registered device.
                            BLDevice device = RMBridgeService.findRegisteredDevice(macOverride != null ? macOverride : code.getMac());
                            if (device != null) {
                                SendCode sCode = new SendCode();
                                // A device whose type string is `10001` gets apiId 104, and any
                                // other type gets 134. Cases 1003 and 1004 use the same type split
                                // (103/133 and 104/134).
                                sCode.apiId = device.type.equals("10001") ? 104 : 134;
                                // The device looked up above: the one named at the request line, if any
                                sCode.mac = device.mac;
                                sCode.data = code.getData();
                                cmd = gson.toJson(sCode);
                            } else {
                                // These shortcut errors leave `cmd` null and `out` set, so they
                                // are answered by the `out != null` branch further down.
                                out = gson.toJson(new CommandResult(400, "No device found"));
                            }
                        } else {
                            out = gson.toJson(new CommandResult(400, "No matching code name found"));
                        }
                    } else if (tempShortcut) {
                        Temperature t = new Temperature();
                        t.apiId = 131;
                        t.mac = macOverride;
                        cmd = gson.toJson(t);
                    } else {
                        cmd = uri.getQueryParameter("cmd");
                    }
                } else if (method.equals("POST")) {
                    if (httpRequest instanceof HttpEntityEnclosingRequest) {
                        HttpEntity entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
                        // For a form-encoded body only the first `cmd` field is used; any other
                        // body is taken whole as the command text, decoded with the platform
                        // default charset.
                        if (URLEncodedUtils.isEncoded(entity)) {
                            Iterable<NameValuePair> params = URLEncodedUtils.parse(entity);
                            for (NameValuePair param : params) {
                                if (param.getName().equals("cmd")) {
                                    cmd = param.getValue();
                                    break;
                                }
                            }
                        } else {
                            byte[] entityContent = EntityUtils.toByteArray(entity);
                            cmd = new String(entityContent);
                        }
                    }
                }

                // Ids 1000 to 1011 are handled here without passing the client's JSON through
                // unchanged; any other apiId falls to `default` and is sent to BLNetwork as given.
                if (cmd != null) {
                    int apiId = BLUtil.getApiId(cmd);
                    BLNetwork blNetwork = BLNetwork.getInstanceBLNetwork(context);
                    switch (apiId) {
                        case 1000: // get_registered devices
                            out = gson.toJson(RMBridgeService.getRegisteredDevicesObj());
                            break;
                        case 1001: // probe devices
                            // Answers success right after the probe call returns, without checking
                            // what the probe found.
                            RMBridgeService.probeDevices(0);
                            CommandResult cr = new CommandResult(0, "Probe devices success");
                            out = gson.toJson(cr);
                            break;
                        case 1002: // learn code
                            LearnCode lCode = gson.fromJson(cmd, LearnCode.class);
                            BLDevice lDevice = RMBridgeService.findRegisteredDevice(lCode.mac);
                            if(lDevice != null) {
                                LearnCode blLCode = new LearnCode();
                                // Learning uses 102 for type `10001`, 132 for other types and 137
                                // for type `10026`; the second check runs after the first, so
                                // `10026` always ends at 137.
                                blLCode.apiId = lDevice.type.equals("10001") ? 102 : 132;
                                if (lDevice.type.equals("10026")) blLCode.apiId = 137;
                                blLCode.mac = lDevice.mac;
                                out = blNetwork.requestDispatch(gson.toJson(blLCode));
                            } else {
                                cr = new CommandResult(400, "Invalid device");
                                out = gson.toJson(cr);
                            }
                            break;
                        case 1003: // get code
                            GetCode gCode = gson.fromJson(cmd, GetCode.class);
                            BLDevice gDevice = RMBridgeService.findRegisteredDevice(gCode.mac);
                            if(gDevice != null) {
                                GetCode blGCode = new GetCode();
                                blGCode.apiId = gDevice.type.equals("10001") ? 103 : 133;
                                blGCode.mac = gDevice.mac;
                                // BLNetwork's reply is returned to the client unchanged. It is
                                // also parsed so that, when its code is 0 and a name was given,
                                // the learned data is stored under that name, and `createOrUpdate`
                                // replaces an existing code of the same name.
                                String codeRes = blNetwork.requestDispatch(gson.toJson(blGCode));
                                CodeResult codeResult  = gson.fromJson(codeRes, CodeResult.class);
                                if(codeResult.code == 0 && gCode.name != null) {
                                    Code code = new Code(gCode.name, blGCode.mac, codeResult.data);
                                    codeDao.createOrUpdate(code);
                                }
                                out = codeRes;
                            } else {
                                cr = new CommandResult(400, "Invalid device");
                                out = gson.toJson(cr);
                            }
                            break;
                        case 1004: // send code
                            SendCode sCode = gson.fromJson(cmd, SendCode.class);
                            // When no raw data is given, the named stored code supplies it, plus
                            // its MAC only if the request gave none. An unknown name ends the case
                            // early with a 400.
                            if(sCode.data == null && sCode.name != null) {
                                Code code = codeDao.queryForId(sCode.name);
                                if(code != null) {
                                    sCode.data = code.getData();
                                    if(sCode.mac == null) {
                                        sCode.mac = code.getMac();
                                    }
                                } else {
                                    cr = new CommandResult(400, "Invalid code name");
                                    out = gson.toJson(cr);
                                    break;
                                }
                            }
                            BLDevice sDevice = RMBridgeService.findRegisteredDevice(sCode.mac);
                            // An unknown MAC triggers one probe and a single second lookup; a
                            // device that is still missing gives `Invalid device`.
                            if(sDevice == null) {
                                Log.d("BroadLinkBridge", "Device not found, calling: probe_devices");
                                // Trigger probe-devices and look up the device once more
                                RMBridgeService.probeDevices(0);
                                sDevice = RMBridgeService.findRegisteredDevice(sCode.mac);
                            }
                            if(sDevice != null) {
                                SendCode blSCode = new SendCode();
                                blSCode.apiId = sDevice.type.equals("10001") ? 104 : 134;
                                blSCode.mac = sDevice.mac;
                                blSCode.data = sCode.data;
                                out = blNetwork.requestDispatch(gson.toJson(blSCode));
                            } else {
                                cr = new CommandResult(400, "Invalid device");
                                out = gson.toJson(cr);
                            }
                            break;
                        case 1005: // delete code
                            DeleteCode dcCode = gson.fromJson(cmd, DeleteCode.class);
                            // The name `*` empties the whole `Code` table; any other name deletes
                            // only that row, and a missing name gives 400.
                            if(dcCode.name != null && dcCode.name.equals("*")) {
                                TableUtils.clearTable(RMBridgeService.getConnectionSource(), Code.class); // Clear existing codes

                                cr = new CommandResult(0, "All codes deleted");
                                out = gson.toJson(cr);
                            } else if(dcCode.name != null) {
                                Code code = codeDao.queryForId(dcCode.name);
                                if(code != null) {
                                    codeDao.delete(code);

                                    cr = new CommandResult(0, "Code has been deleted");
                                    out = gson.toJson(cr);
                                } else {
                                    cr = new CommandResult(400, "Invalid code name");
                                    out = gson.toJson(cr);
                                }
                            } else {
                                cr = new CommandResult(400, "Name attribute missing");
                                out = gson.toJson(cr);
                            }
                            break;
                        case 1006: // list codes
                            ListCodes lcodes = new ListCodes();
                            lcodes.code = 0;
                            lcodes.msg = "List of code shortcuts";
                            // The list comes from CodesUtil, not from the `Code` table that this
                            // handler reads and writes.
                            lcodes.list = CodesUtil.getCodesShortcuts();
                            out = gson.toJson(lcodes);
                            break;
                        case 1007: // add codes
                            AddCodes addCodes = gson.fromJson(cmd, AddCodes.class);
                            CodesUtil.addCodes(addCodes.list);

                            cr = new CommandResult(0, "Codes added to collection");
                            out = gson.toJson(cr);
                            break;
                        case 1008: // freq scan
                            FreqScan fs = gson.fromJson(cmd, FreqScan.class);
                            FreqScan fsa = new FreqScan();
                            // A scan is started with apiId 135. If BLNetwork reports code 0, the
                            // thread sleeps for `duration` milliseconds and then polls the status
                            // with 136, so this request stays open for the whole scan.
                            fsa.apiId  = 135;
                            fsa.mac = fs.mac;
                            String res = blNetwork.requestDispatch(gson.toJson(fsa));
                            CommandResult commandRes = gson.fromJson(res, CommandResult.class);
                            if(commandRes.code == 0) {
                                Thread.sleep(fs.duration);
                                FreqScanStatus fss = new FreqScanStatus();
                                fss.apiId = 136;
                                fss.mac = fs.mac;
                                res = blNetwork.requestDispatch(gson.toJson(fss));
                                FreqScanStatusResult fssRes = gson.fromJson(res, FreqScanStatusResult.class);
                                // Only code 0 with status 1 counts as success. Any other answer
                                // returns 415 and sends apiId 138 to stop the scan; the reply to
                                // that stop command is dropped.
                                if(fssRes.code == 0 && fssRes.status == 1) {
                                    cr = new CommandResult(0, "Frequency scan ok");
                                    out = gson.toJson(cr);
                                } else {
                                    cr = new CommandResult(415, "Frequency scan failed");
                                    out = gson.toJson(cr);

                                    // Cancelling freq scan
                                    FreqScanCancel cancel = new FreqScanCancel();
                                    cancel.apiId = 138;
                                    cancel.mac = fs.mac;
                                    blNetwork.requestDispatch(gson.toJson(cancel));
                                }
                            } else {
                                // If the start command itself fails, BLNetwork's reply is passed
                                // to the client as is.
                                out = res;
                            }
                            break;
                        case 1009: // cancel freq scan
                            FreqScanCancel fc = gson.fromJson(cmd, FreqScanCancel.class);
                            // apiId is forced to 138 whatever the client sent, so only the other
                            // fields of the request, such as `mac`, are used.
                            fc.apiId = 138;
                            out = blNetwork.requestDispatch(gson.toJson(fc));
                            break;
                        case 1010: // clear devices
                            // Devices are first removed through BLUtil while the list still holds
                            // them; only then is the in-memory list emptied, and then the
                            // persisted one.
                            BLUtil.removeDevices(RMBridgeService.getRegisteredDeviceList(), context);
                            RMBridgeService.getRegisteredDeviceList().clear();
                            // Clear existing persisted devices
                            PersistUtil.clearDevices();
                            cr = new CommandResult(0, "Devices cleared");
                            out = gson.toJson(cr);
                            break;
                        case 1011: // get_temperature
                            Temperature t = gson.fromJson(cmd, Temperature.class);
                            // As with 1009, the client's apiId is replaced, here by 131, and the
                            // rest of the request is forwarded.
                            t.apiId = 131;
                            out = blNetwork.requestDispatch(gson.toJson(t));
                            break;
                        default:
                            out = blNetwork.requestDispatch(cmd);
                            break;
                    }
                    // Every reply, local or forwarded, is parsed as a CommandResult only to read
                    // its code. When a forwarded command with apiId 12 succeeds, the device
                    // described in the request JSON is registered and persisted; a successful
                    // apiId 14 unregisters it and removes it from storage.
                    CommandResult cr = gson.fromJson(out, CommandResult.class);
                    if(apiId == 12 && cr.code == 0) {
                        BLDevice device = gson.fromJson(cmd, BLDevice.class);
                        RMBridgeService.registerDevice(device);
                        PersistUtil.addDevice(device);
                    }
                    if(apiId == 14 && cr.code == 0) {
                        BLDevice device = gson.fromJson(cmd, BLDevice.class);
                        RMBridgeService.unregisterDevice(device);
                        PersistUtil.deleteDevice(device);
                    }
                    httpResponse.setHeader("Content-Type", (jsonp ?
                            "application/javascript" : "application/json"));
                    // With callback `cb` and out `{"code":0}` the body becomes `cb({"code":0})`,
                    // sent as `application/javascript`.
                    if (jsonp) {
                        out = callback + "(" + out + ")";
                    }
                    httpResponse.setEntity(new StringEntity(out, "UTF-8"));
                } else if (out != null) {
                    if (jsonp) {
                        out = callback + "(" + out + ")";
                    }
                    httpResponse.setEntity(new StringEntity(out, "UTF-8"));
                } else {
                    // Reached by methods other than GET or POST, a GET with no shortcut and no
                    // `cmd`, or a POST whose form body has no `cmd` field.
                    httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    httpResponse.setEntity(new StringEntity("Invalid request", "UTF-8"));
                }
            } catch (Exception e) {
                Log.e("BroadLinkBridge", "Internal server error: " + e.getMessage());
                CommandResult cr = new CommandResult(500, "Internal server error");
                out = gson.toJson(cr);
                httpResponse.setEntity(new StringEntity(out, "UTF-8"));
            }
        }
    }
}
