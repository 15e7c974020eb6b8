// Stand-in for the chat-completions and speech service that translator.ai.ChatGPTAPI calls,
// for machines that cannot reach the real one. Node, no packages; speech needs espeak-ng and
// lame (Debian packages). Listens on 127.0.0.1 only: node stubs/openai/server.js PORT
// Point the program at it with chatGPTURL=http://127.0.0.1:PORT/v1 in ~/translator.properties.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { spawn } = require('child_process');

const port = Number(process.argv[2] || 8089);

function words(text) {
  return String(text).split(/\s+/).filter((w) => w.length > 0);
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

function sendError(res, status, message) {
  send(res, status, 'application/json', JSON.stringify({ error: { message } }));
}

// The reply is the last message's text after its first line: the text that the prompt asks about.
function chat(request, res) {
  const messages = request.messages || [];
  console.log(`chat model=${request.model}`);
  let total = 0;
  for (const m of messages) {
    total += words(m.content).length;
    console.log(`  ${m.role}: ${words(m.content).slice(0, 20).join(' ')}`);
  }
  const last = messages.length > 0 ? String(messages[messages.length - 1].content) : '';
  const newline = last.indexOf('\n');
  const reply = newline === -1 ? last : last.substring(newline + 1);
  send(res, 200, 'application/json', JSON.stringify({
    object: 'chat.completion',
    model: request.model,
    choices: [{ index: 0, message: { role: 'assistant', content: reply }, finish_reason: 'stop' }],
    usage: { total_tokens: total },
  }));
}

function run(command, args, input) {
  return new Promise((resolve, reject) => {
    const child = spawn(command, args, { stdio: ['pipe', 'ignore', 'inherit'] });
    child.on('error', reject);
    child.on('close', (code) => (code === 0 ? resolve() : reject(new Error(`${command} exited with ${code}`))));
    child.stdin.end(input || '');
  });
}

async function speech(request, res) {
  const input = String(request.input || '');
  console.log(`speech model=${request.model} voice=${request.voice}: ${words(input).slice(0, 20).join(' ')}`);
  if (input.trim().length === 0) {
    sendError(res, 400, 'input is empty');
    return;
  }
  const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'speech-'));
  try {
    const wav = path.join(dir, 'speech.wav');
    const mp3 = path.join(dir, 'speech.mp3');
    await run('espeak-ng', ['--stdin', '-w', wav], input);
    await run('lame', ['--quiet', wav, mp3]);
    send(res, 200, 'audio/mpeg', fs.readFileSync(mp3));
  } catch (err) {
    sendError(res, 500, err.message);
  } finally {
    fs.rmSync(dir, { recursive: true, force: true });
  }
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const auth = req.headers.authorization || '';
    if (req.method !== 'POST' || !['/v1/chat/completions', '/v1/audio/speech'].includes(req.url)) {
      sendError(res, 404, 'not found');
      return;
    }
    if (!/^Bearer \S+/.test(auth)) {
      sendError(res, 401, 'no API key');
      return;
    }
    let request;
    try {
      request = JSON.parse(Buffer.concat(chunks).toString('utf8'));
    } catch (err) {
      sendError(res, 400, 'bad JSON: ' + err.message);
      return;
    }
    if (req.url === '/v1/chat/completions') chat(request, res);
    else speech(request, res);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${port}/v1`));
