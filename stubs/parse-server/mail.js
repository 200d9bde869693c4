// Mail stand-in: Parse Server's email adapter for Flite. Instead of sending a mail it appends it, as one
// line of JSON with its recipient, subject, text and link, to options.file, where a user, a run or a
// test reads the verification or password reset link.
const fs = require('fs');

module.exports = (options) => {
  const write = (mail) => fs.appendFileSync(options.file, JSON.stringify(mail) + '\n');
  const withLink = (subject) => ({ link, appName, user }) =>
    write({ to: user.get('email'), subject: `${subject} for ${appName}`, text: `Open this link: ${link}`, link });
  return {
    sendMail: ({ to, subject, text }) => write({ to, subject, text }),
    sendVerificationEmail: withLink('Verify your email'),
    sendPasswordResetEmail: withLink('Password reset'),
  };
};
