/*
 * Sends chat and text-to-speech requests to an HTTP service whose base URL and API key come from
 * AppPreferences. chat turns the ordered contexts map plus the new message into a JSON messages
 * array, posts it, returns the first choice's content and adds any reported token usage to a
 * static counter shared by every instance. speak stops the current clip and replays a cached file
 * when the same text, voice and model were spoken before. Otherwise it downloads the audio into a
 * temp file in the project directory, plays it and caches its URI. The reader and audio streams
 * stay in fields so closeConnection and closeAudioConnection can close them after the request
 * methods return.
 */
package translator.ai;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import translator.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;

class ChatGPTAPI
{
    /**
     * Both endpoints are built once per instance, so a later change to the base URL only reaches
     * new instances.
     */
    private String SERVICE_URL = AppPreferences.chatGPTURL + "/chat/completions";
    private String TTS_URL = AppPreferences.chatGPTURL + "/audio/speech";
    private BufferedReader input;
    private InputStream audioInput;
    private FileOutputStream audioOutput;
    /**
     * Running total of total_tokens over all chat calls; nothing here resets it.
     */
    public static int tokens = 0;
    private AudioClip playSound;
    private File speechfile;
    private File tempSpeechDir;
    /**
     * Maps a text+voice+model key to a file URI; it is created in speakCache, which speak always
     * calls before its put.
     */
    private Map<String, String> audioPathsMap;

    public String chat(String text, String role, LinkedHashMap<String, String> contexts) throws Exception
    {
        if(AppPreferences.chatGPTAPIKey.length() == 0)
        {
            throw new RuntimeException("Please set ChatGPT API key");
        }
        String model;
        if(AppPreferences.chatGPTModel != null && AppPreferences.chatGPTModel.length() > 0)
        {
           model = AppPreferences.chatGPTModel;
        }
        else
        {
           model = "gpt-3.5-turbo";
        }
        // quote escapes the text and wraps it in double quotes, making it a JSON string literal.
        text = JSONObject.quote(text);
        StringBuilder sb = new StringBuilder("{\"model\": \"" + model + "\", \"messages\": [\n");
        if(contexts != null)
        {
            // The LinkedHashMap keeps insertion order, so earlier turns are sent first; since its
            // keys are roles, it holds at most one message per role.
            for(Map.Entry<String,String> entry : contexts.entrySet())
            {
                String r = entry.getKey();
                String m = entry.getValue();
                m = JSONObject.quote(m);
                // Each context entry ends with a comma because the new message is always appended
                // after it.
                sb.append("{\"role\": \"" + r + "\", \"content\": " + m + "},\n");
            }
        }
        sb.append("{\"role\": \"" + role + "\", \"content\": " + text + "}]}");
        String s = sb.toString();

        HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_URL).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));
        // Falls back to UTF-8 when the response has no Content-Encoding header.
        String enc = con.getContentEncoding();
        if(enc == null)
        {
            enc = "UTF-8";
        }
        // For an error status this call throws, so a failed request surfaces as an exception from
        // chat.
        InputStream is = con.getInputStream();

        input = new BufferedReader(new InputStreamReader(is, enc));

        // Lines are joined without separators; an empty body makes get() throw
        // NoSuchElementException.
        String output = input.lines().reduce((a, b) -> a + b).get();

        JSONObject response = new JSONObject(output);
        JSONArray jarr = response.getJSONArray("choices");
        JSONObject choiceObject = jarr.getJSONObject(0);
        JSONObject messageObject = choiceObject.getJSONObject("message");
        String content = messageObject.getString("content");
        // Usage is optional; without it the token total is left unchanged.
        if(response.has("usage"))
        {
            JSONObject usageObject = response.getJSONObject("usage");
            int tt = usageObject.getInt("total_tokens");
            tokens += tt;
        }
        return content;
    }

    private boolean speakCache(String s)
    {
        if(audioPathsMap == null)
        {
            audioPathsMap = new HashMap<String,String>();
        }
        String uri = audioPathsMap.get(s);
        if(uri != null)
        {
            playSound = new AudioClip(uri);
                    playSound.play();
            return true;
        }
        return false;
    }

    public void speak(String text, String voice, String model) throws Exception
    {
        // Stopping first keeps a new clip from overlapping the one still playing.
        if(playSound != null && playSound.isPlaying())
        {
            playSound.stop();
        }
        String key = text + voice + model;
        if(speakCache(key))
        {
            return;
        }
        text = JSONObject.quote(text);
        String s = "{\"model\": \"" + model + "\", \"input\": " + text + ", \"voice\": \"" + voice + "\"}";
        HttpURLConnection con = (HttpURLConnection)new URL(TTS_URL).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
        con.setDoOutput(true);
        con.getOutputStream().write(s.getBytes("UTF-8"));

        // Reading the status code first lets non-200 replies be reported without reading the body.
        int response = con.getResponseCode();
        String m;

        if(response == 200)
        {
            audioInput = con.getInputStream();

            if(tempSpeechDir == null)
            {
                tempSpeechDir = new File(AppPreferences.projectDirectory);
            }
            // The file goes in the project directory and deleteOnExit removes it when the JVM
            // exits.
            speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
            speechfile.deleteOnExit();

            audioOutput = new FileOutputStream(speechfile);

            byte[] buffer = new byte[8192];
            int bytesRead;

            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((bytesRead = audioInput.read(buffer)) != -1)
            {
                audioOutput.write(buffer, 0, bytesRead);
            }
            // AudioClip takes a URI string, not a file path.
            String uri = speechfile.toURI().toURL().toString();
            playSound = new AudioClip(uri);
            playSound.play();
            // Only successful downloads are cached, so a failed request is retried on the next
            // call.
            audioPathsMap.put(key,uri);
        }
        else
        {
            // Status 429 gets its own message; any other non-200 code is reported by number.
            if(response == 429)
            {
                m = "Connection error 429 - too many requests in a short period of time.";
            }
            else
            {
                m = "Connection error " + response;
            }
            System.out.println("Error: " + response);
            throw new Exception(m);
        }
    }

    void closeConnection()
    {
        // Closes the reader from the last chat call; failures are printed, not thrown.
        try
        {
            if(input != null)
            {
                input.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void closeAudioConnection()
    {
        // Closes the last download's streams; errors are printed rather than propagated.
        try
        {
            if(audioInput != null)
            {
                audioInput.close();
            }
            if(audioOutput != null)
            {
                audioOutput.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
