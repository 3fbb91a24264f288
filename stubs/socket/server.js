// Stand-in for the operator's Socket.IO management server, which cannot be reached from here:
// the socket.io package's server over HTTPS on loopback. It records each box that connects (its
// query and headers), the rooms it joins and every event it sends, and emits the events the run
// asks for. It also serves /speedtest.bin (SIZE bytes) over plain HTTP for the speed test.
// Usage: node server.js KEY.pem CERT.pem [SIZE]. Control: one JSON command a line on stdin,
// {"emit": event, "data": payload}; reports: one JSON line each on stdout, the first
// {"port": n, "filePort": m}.
const fs = require('fs');
const http = require('http');
const https = require('https');
const readline = require('readline');
const { Server } = require('socket.io');

const report = (line) => process.stdout.write(JSON.stringify(line) + '\n');
const size = parseInt(process.argv[4] || '4000000', 10);

const files = http.createServer((req, res) => {
  if (!req.url.endsWith('/speedtest.bin')) { res.writeHead(404); res.end(); return; }
  report({ download: req.url });
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': size });
  res.end(Buffer.alloc(size));
});
const server = https.createServer({ key: fs.readFileSync(process.argv[2]), cert: fs.readFileSync(process.argv[3]) });
const io = new Server(server, { transports: ['websocket'] });

io.on('connection', (socket) => {
  report({ connected: socket.handshake.query, token: socket.handshake.headers['x-static-token'] || null });
  socket.onAny((event, data) => {
    if (event === 'join') socket.join(String(data));
    report({ event, data });
  });
  socket.on('disconnect', () => report({ disconnected: socket.handshake.query.deviceId }));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const command = JSON.parse(line);
  if (command.emit) io.emit(command.emit, command.data);
});
process.stdin.on('end', () => process.exit(0));

files.listen(0, '127.0.0.1', () => server.listen(0, '127.0.0.1',
  () => report({ port: server.address().port, filePort: files.address().port })));
